/*
 * Two kinds of consumer; each constant picks what a consumer polls.
 */
package com.garravan.irt.common.model.supporttool;

/**
 * A consumer polls either message processing log alerts or metrics (with threshold rules).
 */
public enum ConsumerType {
    MPL_CONSUMER,
    METRIC_CONSUMER
}
