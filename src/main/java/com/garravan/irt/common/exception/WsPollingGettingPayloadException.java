/*
 * Always built with a cause, so the underlying loading failure stays chained behind the message.
 */
package com.garravan.irt.common.exception;

/**
 * Polling could not load the messages or payloads of a message group.
 */
public class WsPollingGettingPayloadException extends ApplicationException {

    public WsPollingGettingPayloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
