/*
 * An ApplicationException subtype that only carries a message, so callers can catch Event Mesh
 * failures apart from other application errors.
 */
package com.garravan.irt.testing.eventmesh.application.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A failure of an Event Mesh operation, reported to the user like any ApplicationException.
 */
public class EventMeshException extends ApplicationException {

    public EventMeshException(String message) {
        super(message);
    }
}
