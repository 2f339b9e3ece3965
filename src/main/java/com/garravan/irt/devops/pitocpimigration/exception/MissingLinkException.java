/*
 * A conversion failure raised when a PI object points at a linked object that the conversion was
 * not given.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;

/**
 * A PI object links to an object that the conversion was not given, so it can't be converted.
 */
public class MissingLinkException extends ConversionException {

    public MissingLinkException(String message) {
        super(message);
    }
}
