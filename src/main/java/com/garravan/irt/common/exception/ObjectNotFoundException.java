/*
 * Message-only subclass of ApplicationException, told apart from other failures only by its type.
 */
package com.garravan.irt.common.exception;

/**
 * The requested object does not exist.
 */
public class ObjectNotFoundException extends ApplicationException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
