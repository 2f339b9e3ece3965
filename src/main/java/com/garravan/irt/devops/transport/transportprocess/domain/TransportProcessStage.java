/*
 * Enumerates the stages of a transport process; rollback and completion each have their own stage
 * between import and post-synchronization.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Stage of a transport process, in the order the process passes them.
 */
public enum TransportProcessStage {
    PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION,
    INITIAL_SYNCHRONIZATION,
    IMPORT_IN_PROGRESS,
    ROLLBACK_IN_PROGRESS,
    COMPLETION_IN_PROGRESS,
    POST_SYNCHRONIZATION,
    FINALIZATION,
    TRANSPORT_PROCESS_COMPLETED
}
