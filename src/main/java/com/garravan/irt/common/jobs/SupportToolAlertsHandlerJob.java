/*
 * Queues alert lookups for an organization's consumers. Each consumer found for the organization
 * gets its agent attached and is wrapped in a LookupAlertsRequest, which the ProducerTemplate
 * sends to the lookup-and-process endpoint. Consumers whose agent is missing are logged and
 * skipped. Scheduling comes from OrganizationPropertyJob with the supportToolAlertsHandlerJob
 * properties.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.monitoring.alert.handler.LookupAlertsRequest;
import com.garravan.irt.service.supporttool.AlertProcessingService;
import com.hazelcast.core.HazelcastInstance;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Hands every consumer of the organization, with its agent, to the alert routes, which look up
 * its alerts and process them (AlertProcessingRoutes).
 */
@Slf4j
@Component
public class SupportToolAlertsHandlerJob extends OrganizationPropertyJob {

    @Getter
    private final Logger logger = log;
    private final ConsumerDao consumerDao;
    private final AgentMapper agentMapper;
    private final ProducerTemplate producerTemplate;

    public SupportToolAlertsHandlerJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        ConsumerDao consumerDao,
        AgentMapper agentMapper,
        ProducerTemplate producerTemplate
    ) throws Exception {
        // The six-field default cron fires at second 0 of minute 1 of every hour.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "supportToolAlertsHandler", "Support tool alerts handler", "0 1 * * * *",
            Constants.CoreRoutes.SUPPORT_TOOL_ALERTS_HANDLER_SCHEDULER_ROUTE, Constants.CoreRoutes.SUPPORT_TOOL_ALERTS_HANDLER_ROUTE);
        this.consumerDao = consumerDao;
        this.agentMapper = agentMapper;
        this.producerTemplate = producerTemplate;
    }

    @Override
    protected void doInternal(String organizationId) {
        for (Consumer consumer : consumerDao.searchByCriteria(new ConsumerSearchCriteria(organizationId), false)) {
            // The agent is set on the consumer before the request is built, because the request
            // carries the consumer; an agentId that matches no agent yields null here.
            consumer.setAgent(agentMapper.getById(consumer.getAgentId()));
            if (consumer.getAgent() == null) {
                log.warn("The agent {} of consumer {} doesn't exist, its alerts aren't looked up", consumer.getAgentId(), consumer.getName());
                continue;
            }
            // Sent once per consumer, so ten consumers with agents give ten requests; an exception
            // from one send ends the loop for the rest.
            producerTemplate.sendBody(AlertProcessingService.LOOKUP_AND_PROCESS_ALERTS_ENDPOINT, new LookupAlertsRequest(consumer));
        }
    }
}
