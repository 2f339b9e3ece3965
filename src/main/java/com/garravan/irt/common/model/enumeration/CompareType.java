/*
 * When adding a mode, any constant other than AUTO must be named like its FileType counterpart.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * How payloads are compared. AUTO uses the detected payload type; every other constant has the
 * name of the FileType it forces.
 */
public enum CompareType {
    AUTO,
    XML,
    JSON,
    TEXT,
    BINARY
}
