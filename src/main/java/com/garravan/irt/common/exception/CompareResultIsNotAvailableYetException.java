/*
 * Adds no state to ApplicationException; only its type tells callers that the comparison result is
 * still missing.
 */
package com.garravan.irt.common.exception;

/**
 * A report needs the comparison result of a test run result that has not been stored yet.
 */
public class CompareResultIsNotAvailableYetException extends ApplicationException {

    public CompareResultIsNotAvailableYetException(String message) {
        super(message);
    }
}
