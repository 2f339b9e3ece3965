/*
 * Three severities, declared from INFO up to ERROR.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Severity of an audit entry.
 */
public enum EventLevel {
    INFO,
    WARNING,
    ERROR
}
