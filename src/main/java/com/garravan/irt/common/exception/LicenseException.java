/*
 * Has only a message-carrying constructor; no solution or extra data is attached to licence
 * failures.
 */
package com.garravan.irt.common.exception;

/**
 * A licence check failed (missing, expired or exhausted licence). Unchecked: several callers
 * declare it, others let it pass through.
 */
public class LicenseException extends ApplicationException {

    public LicenseException(String message) {
        super(message);
    }
}
