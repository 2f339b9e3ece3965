/*
 * Unchecked base exception for model failures, so callers need not declare it; the subclasses
 * split serialization from deserialization errors.
 */
package com.garravan.irt.common.model.exception;

/**
 * A model object could not be built, parsed or changed.
 */
public class ApplicationModelException extends RuntimeException {

    public ApplicationModelException(String message) {
        super(message);
    }

    public ApplicationModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
