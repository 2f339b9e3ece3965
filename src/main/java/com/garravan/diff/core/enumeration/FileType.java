package com.garravan.diff.core.enumeration;

/**
 * Payload formats the diff can compare. The constant names double as comparison strategy names.
 */
public enum FileType {

    XML,
    JSON,
    TEXT,
    BINARY,
    EDIFACT,
    X12,
    TRADACOMS

}
