/*
 * Write-side counterpart of DataDeserializationException, likewise requiring a cause and extending
 * ApplicationModelException.
 */
package com.garravan.irt.common.model.exception;

/**
 * Model data (e.g. additional data JSON) could not be serialized.
 */
public class DataSerializationException extends ApplicationModelException {

    public DataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
