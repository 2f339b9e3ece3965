/*
 * An ApplicationException subtype carrying only a message, so callers can tell an alert already
 * stored for the consumer apart from other application errors.
 */
package com.garravan.irt.monitoring.alert.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A received alert that is already stored for the consumer.
 */
public class AlertAlreadyExistsException extends ApplicationException {

    public AlertAlreadyExistsException(String message) {
        super(message);
    }
}
