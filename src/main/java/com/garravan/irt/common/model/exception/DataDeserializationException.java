/*
 * Unchecked and catchable as ApplicationModelException; its only constructor requires the
 * underlying cause.
 */
package com.garravan.irt.common.model.exception;

/**
 * Model data (e.g. additional data JSON) could not be deserialized.
 */
public class DataDeserializationException extends ApplicationModelException {

    public DataDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
