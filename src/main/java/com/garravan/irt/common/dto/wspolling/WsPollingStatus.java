/*
 * Shared status values for every level of polling request; no fields or behaviour are attached to
 * them.
 */
package com.garravan.irt.common.dto.wspolling;

/**
 * State of a polling request (global, agent, integration object, recording request or test run).
 */
public enum WsPollingStatus {
    IN_PROGRESS,
    FINISHED,
    FAILED,
    NEED_TO_CANCEL,
    CANCELED,
    SKIPPED,
    SKIPPED_AS_DUPLICATE
}
