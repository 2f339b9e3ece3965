/*
 * Base for collectors that each turn one agent into a list of metrics for a collecting date.
 * Subclasses share the metric mapper and call getOrCreateMetricSpec, so an agent ends up with one
 * stored spec per metric type.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Collects the metrics of one kind for an agent; the monitoring job stores what each collector returns.
 */
@RequiredArgsConstructor
public abstract class MonitoringCollector {

    protected final MetricMapper metricMapper;

    public abstract List<Metric> collectMetrics(Agent agent, Date collectingDate);

    /**
     * The agent's spec of that metric type, created with the given unit when the agent has none yet.
     */
    protected MetricSpec getOrCreateMetricSpec(Agent agent, MetricType metricType, MetricUnit metricUnit) {
        // An existing spec is returned unchanged, even when its unit differs from metricUnit. The
        // unit only applies when the spec is first created.
        MetricSpec metricSpec = metricMapper.getMetricSpecByAgentIdAndMetricType(agent.getId(), metricType);
        if (metricSpec == null) {
            metricSpec = new MetricSpec();
            metricSpec.setAgentId(agent.getId());
            metricSpec.setMetricType(metricType);
            metricSpec.setMetricUnit(metricUnit);
            // The new spec is inserted before it is returned, so a later call for the same agent
            // and type finds it instead of creating another.
            metricMapper.insertMetricSpec(metricSpec);
        }
        return metricSpec;
    }
}
