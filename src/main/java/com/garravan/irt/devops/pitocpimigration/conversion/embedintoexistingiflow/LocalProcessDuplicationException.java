/*
 * Carries only a message, passed unchanged to ApplicationException, so the caller's text must hold
 * the duplicate names and the question.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * An iFlow already has local processes of the names an operation mapping would be embedded
 * under; the message asks whether to replace them.
 */
public class LocalProcessDuplicationException extends ApplicationException {

    public LocalProcessDuplicationException(String message) {
        super(message);
    }
}
