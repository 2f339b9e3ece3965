/*
 * MyBatis mapper that looks up an agent's metric spec by metric type, inserts new specs and metric
 * values, and clears an organization's older values.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;

import java.util.Date;

import org.apache.ibatis.annotations.Mapper;

/**
 * Metric specs of the agents and the values collected for them.
 */
@Mapper
public interface MetricMapper {

    /**
     * Returns a single spec, so two matching specs for the same agent and type make MyBatis throw
     * TooManyResultsException.
     */
    MetricSpec getMetricSpecByAgentIdAndMetricType(String agentId, MetricType metricType);

    /**
     * A spec without an id gets a new UUID.
     */
    int insertMetricSpec(MetricSpec metricSpec);

    int insertMetric(Metric metric);

    /**
     * Removes the metrics of the organization's agents collected before the date; the number removed.
     */
    int deleteOldMetrics(String organizationId, Date rightBoundDate);
}
