/*
 * Turns a failed directory operation into one readable line built from a caller's prefix and the
 * deepest cause.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.exception.DirectoryOperationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Readable texts of the failures of directory operations.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    /**
     * The prefix and the reason the directory gave, e.g. "Error occurred while updating integration
     * object: Change list 1 is not open".
     */
    public static String handleDirectoryOperationException(DirectoryOperationException ex, String prefix) {
        // The root cause text has the form "ClassName: message"; only a
        // DirectoryOperationException name is stripped, so other causes keep theirs.
        return String.format("%s %s", prefix, ExceptionUtils.getRootCauseMessage(ex).replaceFirst("^DirectoryOperationException: ", ""));
    }
}
