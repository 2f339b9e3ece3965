package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

/**
 * Records with the process which iFlows of the migration were made, so the post-processing after
 * their synchronization knows them.
 */
@Slf4j
@Service
public class MigrationSettingsService {

    public MigrationProcessContext saveMigrationSettings(@Body MigrationProcessContext context) {
        context.logProgress(String.format("Migrated iFlows: %s", String.join(", ", context.getMigratedIflows())));
        return context;
    }
}
