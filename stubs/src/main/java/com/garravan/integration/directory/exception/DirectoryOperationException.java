// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.exception;

/**
 * The directory refused an operation (unknown change list, object not found, ...).
 */
public class DirectoryOperationException extends Exception {

    public DirectoryOperationException(String message) {
        super(message);
    }
}
