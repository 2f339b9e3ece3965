/*
 * Carries no fields or behaviour; what each outcome means is decided by the code that assigns it.
 */
package com.garravan.irt.common.dto.wspolling;

/**
 * Outcome of polling the payload of one message.
 */
public enum MessagePollingStatus {
    SUCCESSFUL,
    DOWNLOADED,
    MESSAGE_ALREADY_EXISTS,
    NO_NEED_TO_DOWNLOAD,
    NOT_READY_FOR_DOWNLOAD,
    PAYLOAD_NOT_FOUND,
    CANT_GET_PAYLOAD
}
