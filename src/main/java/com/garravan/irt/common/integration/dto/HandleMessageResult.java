/*
 * A private constructor and four static factories fix the valid combinations. At most one of
 * message and testRunResult is set, and errorMessage is set only when the result is a failure.
 */
package com.garravan.irt.common.integration.dto;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of handling one received message: the recorded message or the test run result it
 * produced, or the error that stopped it.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HandleMessageResult implements Serializable {

    private final boolean successful;
    private final Message message;
    // false when the message was built but is still to be persisted
    private final boolean messagePersistedInDb;
    private final TestRunResult testRunResult;
    private final String errorMessage;

    public static HandleMessageResult successful(Message message, boolean messagePersistedInDb) {
        return new HandleMessageResult(true, message, messagePersistedInDb, null, null);
    }

    /**
     * messagePersistedInDb is always false here, because no message is carried.
     */
    public static HandleMessageResult successful(TestRunResult testRunResult) {
        return new HandleMessageResult(true, null, false, testRunResult, null);
    }

    /**
     * Successful with nothing attached, so callers must expect both message and testRunResult to
     * be null.
     */
    public static HandleMessageResult successfulWithoutMessageCreation() {
        return new HandleMessageResult(true, null, false, null, null);
    }

    /**
     * The only factory that sets successful to false, and the only one that sets an error message.
     */
    public static HandleMessageResult failed(String errorMessage) {
        return new HandleMessageResult(false, null, false, null, errorMessage);
    }
}
