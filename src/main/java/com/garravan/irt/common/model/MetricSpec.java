/*
 * Describes one measurement set up for an agent, by type and unit; Metric rows point back to it
 * through metricSpecId.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What is measured for an agent; the collected values are Metrics pointing at it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MetricSpec extends AbstractEntity {

    private String agentId;
    private MetricType metricType;
    private MetricUnit metricUnit;
}
