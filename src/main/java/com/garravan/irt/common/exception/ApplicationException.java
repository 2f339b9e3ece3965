/*
 * Base unchecked exception for the program's own failures. The subclasses in this package mostly
 * pass only a message up, and the Lombok getters expose the optional extras.
 */
package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * The program's own failure: a message for the user, and optionally a possible solution or extra
 * data that the REST layer hands back with it.
 */
@Getter
public class ApplicationException extends RuntimeException {

    /**
     * Stays null unless the message-and-solution constructor is used; no constructor sets this
     * field and additionalData together.
     */
    private String possibleSolution;
    private Object additionalData;

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, String possibleSolution) {
        super(message);
        this.possibleSolution = possibleSolution;
    }

    public ApplicationException(String message, Object additionalData) {
        super(message);
        this.additionalData = additionalData;
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
