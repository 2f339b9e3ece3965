/*
 * Message-only subclass of ApplicationException, carrying no rule data and no cause.
 */
package com.garravan.irt.common.exception;

/**
 * No alert rule matches an alert.
 */
public class RuleNotFoundException extends ApplicationException {

    public RuleNotFoundException(String message) {
        super(message);
    }
}
