/*
 * Starts migration checks and migrations, either for whole scenarios or for operation mappings;
 * each call returns a process id to follow.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

/**
 * Starts migration processes; each call returns the id the process is followed by.
 */
public interface MigrationProcessApi {

    String check(MigrationCheckRequest request);

    /**
     * Expects an archive prepared earlier, presumably by a check.
     */
    String migratePreparedArchive(MigrationRequest request);

    String check(OperationMappingMigrationCheckRequest request);

    String migratePreparedArchive(OperationMappingMigrationRequest request);
}
