/*
 * Gathers metrics for an organization's CPI systems. Agents are searched by organization and
 * platform, virtual ones are skipped, and each remaining agent is passed to every injected
 * MonitoringCollector, whose metrics are inserted one by one. The organization id arrives as a
 * Camel header.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.monitoring.MonitoringCollector;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Component;

/**
 * Collects the infrastructure metrics of the organization's Cloud Integration systems (MonitoringRouter
 * runs it every five minutes): every collector measures each system that is not virtual, and the
 * metrics it returns are stored.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MonitoringScheduledJob {

    private final AgentDao agentDao;
    private final MetricMapper metricMapper;
    private final List<MonitoringCollector> monitoringCollectors;

    public void collectMetrics(@Header("organizationId") String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
        // One timestamp for the whole pass, so all metrics collected together share the same date
        // whatever agent or collector produced them.
        Date collectingDate = new Date();
        for (Agent agent : agentDao.searchByCriteria(agentSearchCriteria, false)) {
            if (agent.isVirtual()) {
                continue;
            }
            // Spring injects every MonitoringCollector bean into this list; nothing here catches
            // errors, so an exception from a collector or an insert ends the pass for the agents
            // that follow.
            for (MonitoringCollector monitoringCollector : monitoringCollectors) {
                for (Metric metric : monitoringCollector.collectMetrics(agent, collectingDate)) {
                    metricMapper.insertMetric(metric);
                }
            }
            log.debug("Metrics of agent {} were collected", agent.getSystemId());
        }
    }
}
