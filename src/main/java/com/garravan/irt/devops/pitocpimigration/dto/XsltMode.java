/*
 * Names the two kinds of output a generated receiver determination XSLT can produce.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * What a built receiver determination XSLT writes: the receivers of a standard receiver
 * determination, or the receivers list an extended (dynamic) receiver determination returns.
 */
public enum XsltMode {
    STANDARD,
    EXTENDED
}
