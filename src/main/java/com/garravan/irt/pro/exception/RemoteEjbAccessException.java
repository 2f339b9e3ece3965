/*
 * Checked exception that keeps the original cause, so callers of the EJB clients must catch or
 * declare it.
 */
package com.garravan.irt.pro.exception;

/**
 * A remote EJB of a PI system could not be reached or called.
 */
public class RemoteEjbAccessException extends Exception {

    public RemoteEjbAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
