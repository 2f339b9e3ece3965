/*
 * Three interval granularities; a separate type from java.util.concurrent.TimeUnit despite the
 * shared name.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Length of the intervals that message processing log statistics are aggregated by.
 */
public enum TimeUnit {
    MINUTES,
    HOURS,
    DAYS
}
