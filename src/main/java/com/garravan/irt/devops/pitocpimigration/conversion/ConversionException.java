/*
 * An unchecked exception, so it passes through the handler chain without being declared. One
 * constructor keeps a cause, as when a migration template fails.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

/**
 * A PI object that can't be converted into its CPI form.
 */
public class ConversionException extends RuntimeException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
