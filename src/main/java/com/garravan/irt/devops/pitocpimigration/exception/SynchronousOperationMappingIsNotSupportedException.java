/*
 * Application exception with a no-argument form, which relies on the parent's default constructor,
 * and a message-only form.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class SynchronousOperationMappingIsNotSupportedException extends ApplicationException {

    public SynchronousOperationMappingIsNotSupportedException() {
    }

    public SynchronousOperationMappingIsNotSupportedException(String message) {
        super(message);
    }

}
