/*
 * Message-only subclass; its type alone marks the missing-parameter case for callers.
 */
package com.garravan.irt.common.exception;

/**
 * A request lacks parameters that the operation needs.
 */
public class MissingRequestParametersException extends ApplicationException {

    public MissingRequestParametersException(String message) {
        super(message);
    }
}
