/*
 * Per-object outcome of a transport process, from INITIAL and IN_PROGRESS through to end states
 * such as IMPORTED_SUCCESSFULLY, REVERTED, FAILED or SKIPPED.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Status of the transport of a single object.
 */
public enum TransportProcessStatus {
    INITIAL,
    IN_PROGRESS,
    OBJECT_ADDED_TO_THE_CHANGELIST,
    OBJECT_CREATED_ON_THE_TARGET_SYSTEM,
    OBJECT_DELETED_FROM_THE_TARGET_SYSTEM,
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    HANDLED_BY_ANOTHER_TRANSPORT,
    IMPORTED_SUCCESSFULLY,
    REVERTED,
    FAILED,
    SKIPPED
}
