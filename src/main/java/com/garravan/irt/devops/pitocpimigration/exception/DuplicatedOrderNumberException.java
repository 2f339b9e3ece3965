/*
 * Application exception whose message and extra data are handed unchanged to ApplicationException.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class DuplicatedOrderNumberException extends ApplicationException {

    public DuplicatedOrderNumberException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
