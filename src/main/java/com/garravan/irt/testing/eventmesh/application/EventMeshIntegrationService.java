/*
 * Removes, from the Event Mesh of an agent, the queues an integration object reads from. The agent
 * is loaded by id, the queue names come from the input subscription metadata of the object's CPI
 * data, and EventMeshClient deletes each queue with a request context built from that agent.
 */
package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The program's own integration with an Event Mesh: the queues it reads the messages of an Event
 * Mesh object from.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshIntegrationService {

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final EventMeshClient eventMeshClient;

    /**
     * Deletes the queues (with their subscriptions) that the object's input subscriptions name from
     * the Event Mesh of the agent; an agent that no longer exists has none left.
     */
    public void deleteGarravanEventMeshIntegration(IntegrationObject integrationObject, String agentId) {
        Agent agent = agentDao.getById(agentId, false);
        CpiIntegrationObjectData objectData = integrationObject.getCpiIntegrationObjectData();
        // A missing agent or missing CPI data returns quietly, without an error.
        if (agent == null || objectData == null) {
            return;
        }
        // Subscriptions without a queue name are dropped and duplicates removed, so a queue named
        // by several subscriptions is deleted once. A failing delete throws out of forEach, and
        // the queues after it are not deleted.
        objectData.getDeserializedAdditionalData().getSubscriptionsMetadataForInput().stream()
            .map(subscription -> subscription.getQueueName())
            .filter(Objects::nonNull)
            .distinct()
            .forEach(queueName -> {
                log.debug("Deleting queue {} of Event Mesh object {}", queueName, integrationObject.getTitle());
                // A new request context is created for each queue.
                eventMeshClient.deleteQueue(requestContextCreationService.createRequestContext(agent), queueName);
            });
    }
}
