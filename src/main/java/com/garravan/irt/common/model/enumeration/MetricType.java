/*
 * Only one metric kind is defined: IFLOW_LATENCY.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Infrastructure metrics collected per agent.
 */
public enum MetricType {
    IFLOW_LATENCY
}
