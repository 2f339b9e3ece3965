/*
 * Adds one immutable field to ApplicationException, so a handler can get from the failure to the
 * processing log that CPI wrote.
 */
package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * A message sent to a CPI integration flow failed there; carries the id of the message processing
 * log that CPI wrote for it.
 */
@Getter
public class CpiMessageProcessingException extends ApplicationException {

    private final String messageProcessingLogId;

    public CpiMessageProcessingException(String message, String messageProcessingLogId) {
        super(message);
        this.messageProcessingLogId = messageProcessingLogId;
    }
}
