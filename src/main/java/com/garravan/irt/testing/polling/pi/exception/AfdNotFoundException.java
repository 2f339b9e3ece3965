/*
 * Signals, through its message alone, that the entry to start a group from was not found.
 */
package com.garravan.irt.testing.polling.pi.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * The message entry (AFD) to start a message group from is not in the PI message monitor.
 */
public class AfdNotFoundException extends ApplicationException {

    public AfdNotFoundException(String message) {
        super(message);
    }
}
