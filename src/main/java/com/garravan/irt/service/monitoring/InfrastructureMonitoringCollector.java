/*
 * Measures how long one HTTP POST with an empty body takes to reach a fixed latency-test path on
 * an agent's message-processing host, and reports it as a single IFLOW_LATENCY metric in
 * milliseconds. The base URL comes from the agent's protocol, the message-processing host in its
 * additional data, and its port. The metric spec is looked up or created through the inherited
 * getOrCreateMetricSpec before timing starts. Any failed request is recorded as a value of -1
 * instead of a latency.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class InfrastructureMonitoringCollector extends MonitoringCollector {

    private final HttpMessageSender httpMessageSender;
    private final RequestContextCreationService requestContextCreationService;

    public InfrastructureMonitoringCollector(MetricMapper metricMapper,
                                             HttpMessageSender httpMessageSender,
                                             RequestContextCreationService requestContextCreationService) {
        super(metricMapper);
        this.httpMessageSender = httpMessageSender;
        this.requestContextCreationService = requestContextCreationService;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();

        String iflmapUrl = Agent.buildUrl(
            agent.getProtocol(),
            agent.getDeserializedAdditionalData().getMessageProcessingHost(),
            agent.getPort()
        );

        String url = String.format("%s/http/figafirt/latencytest", iflmapUrl);

        HttpEntity<byte[]> request = new HttpEntity<>("".getBytes());

        MetricSpec iFlowLatencyMetricSpec = getOrCreateMetricSpec(agent, MetricType.IFLOW_LATENCY, MetricUnit.MILLISECONDS);
        // The clock starts before the request context is created, so the measured latency includes
        // the time spent in createRequestContext as well as the HTTP round trip.
        long startTime = System.currentTimeMillis();

        Metric metric;

        // This call sits outside the try block, so an exception here propagates to the caller
        // instead of producing a -1 metric.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        try {
            ResponseEntity<String> responseEntity = httpMessageSender.sendMessage(
                requestContext,
                url,
                HttpMethod.POST,
                request
            );

            long latency = System.currentTimeMillis() - startTime;

            // Only an exact 200 counts as success; for example, a 204 still yields -1 even though
            // the call completed.
            if (responseEntity.getStatusCodeValue() == 200) {
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, (double) latency, null);
            } else {
                log.error("Cannot collect IFLOW_LATENCY metric because response code is {}", responseEntity.getStatusCodeValue());
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1d, null);
            }
        } catch (Exception ex) {
            log.warn("Cannot collect IFLOW_LATENCY metric: {}", ExceptionUtils.getMessage(ex));
            metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1d, null);
        }

        metrics.add(metric);

        return metrics;
    }
}
