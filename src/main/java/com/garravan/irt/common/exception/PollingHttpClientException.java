/*
 * Message-only subclass that takes no cause, so the underlying error is not chained behind it.
 */
package com.garravan.irt.common.exception;

/**
 * The PI message monitor answered a polling request with an error or without the expected data.
 */
public class PollingHttpClientException extends ApplicationException {

    public PollingHttpClientException(String message) {
        super(message);
    }
}
