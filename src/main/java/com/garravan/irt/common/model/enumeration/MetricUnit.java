/*
 * The unit of metric values; MILLISECONDS is the only one defined.
 */
package com.garravan.irt.common.model.enumeration;

public enum MetricUnit {
    MILLISECONDS
}
