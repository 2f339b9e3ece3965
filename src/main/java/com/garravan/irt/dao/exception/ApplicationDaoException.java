/*
 * Data-access failure that carries only a message and passes it to ApplicationException, so
 * handlers of that type also catch it.
 */
package com.garravan.irt.dao.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A failure while building or running a data access request.
 */
public class ApplicationDaoException extends ApplicationException {

    public ApplicationDaoException(String message) {
        super(message);
    }
}
