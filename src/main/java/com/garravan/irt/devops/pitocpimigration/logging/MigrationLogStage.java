/*
 * Names the migration step that wrote each log message, so users can group messages by step.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * The step of a migration that wrote a log message.
 */
public enum MigrationLogStage {
    INTEGRATION_OBJECT_CONVERSION,
    RECEIVER_ROUTING_HANDLING,
    RECEIVER_PROCESSING_HANDLING,
    OPERATION_MAPPING_HANDLING,
    MAPPING_PROGRAMS_SORTING,
    MAPPING_CONVERSION,
    RESOURCES_HANDLING
}
