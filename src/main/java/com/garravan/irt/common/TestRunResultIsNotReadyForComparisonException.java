/*
 * Gives a result that can only be compared later its own type, apart from other
 * ApplicationException failures; it adds nothing but the message.
 */
package com.garravan.irt.common;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A test run result that has not been received yet, so there is nothing to compare yet; the
 * comparison route retries it later.
 */
public class TestRunResultIsNotReadyForComparisonException extends ApplicationException {

    public TestRunResultIsNotReadyForComparisonException(String message) {
        super(message);
    }
}
