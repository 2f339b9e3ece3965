/*
 * The single entry point for writing migration log messages: every message goes to the debug log,
 * and is also kept when a log data object is given.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds messages to a migration log. A conversion run without a log (null) only writes the
 * message to the application log.
 */
@Slf4j
public final class MigrationLogger {

    private MigrationLogger() {
    }

    public static void addMessage(MigrationLogData migrationLogData, MigrationLogType type, MigrationLogStage stage, String text, String objectName) {
        log.debug("{} {} [{}]: {}", type, stage, objectName, text);
        if (migrationLogData != null) {
            // The lock is taken on the shared log data object, so parallel conversions writing to
            // the same log can't corrupt its ArrayList.
            synchronized (migrationLogData) {
                migrationLogData.getMessages().add(new MigrationLogData.Message(type, stage, text, objectName));
            }
        }
    }
}
