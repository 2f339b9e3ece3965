/*
 * Ranks migration log messages by how much they ask of the user.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * How much a migration log message asks of the user, from a plain hint to a failed step.
 */
public enum MigrationLogType {
    ADVICE,
    WARNING,
    MANUAL_ACTION_REQUIRED,
    ERROR
}
