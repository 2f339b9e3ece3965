/*
 * Carries the polling result of the message that failed to download along with the error.
 * load1stStageMessageFromAfdIfNecessary throws it when the inbound status is not accepted.
 */
package com.garravan.irt.testing.polling.pi.exception;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

/**
 * A message of a group could not be downloaded; the group is not polled further. It carries the
 * polling result of that message.
 */
@Getter
public class MessageIsNotDownloadedSuccessfullyException extends ApplicationException {

    /**
     * The field is transient, so it is not serialized with the exception and reads as null after
     * the exception is deserialized.
     */
    private final transient MessagePollingResult messagePollingResult;

    public MessageIsNotDownloadedSuccessfullyException(String message, MessagePollingResult messagePollingResult) {
        super(message);
        this.messagePollingResult = messagePollingResult;
    }
}
