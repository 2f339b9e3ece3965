/*
 * Values for the state of one message entry's polling. The enum defines only the names and has no
 * behaviour.
 */
package com.garravan.irt.common.dto.wspolling;

/**
 * State of the polling of one message entry (a root message and its group).
 */
public enum MessageEntryPollingRequestStatus {
    IN_PROGRESS,
    COMPLETED,
    PROCESSED_EARLIER,
    SOME_PAYLOADS_NOT_LOADED,
    SKIPPED,
    FAILED
}
