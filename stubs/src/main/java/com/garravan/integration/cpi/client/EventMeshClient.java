// Stands in for the maker's client library (com.garravan.integration): queues and topic subscriptions of SAP Event Mesh (works on the in-memory stand-in of the system).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.integration.standin.CpiSystemState;

import java.util.ArrayList;
import java.util.List;

public class EventMeshClient {

    public List<QueueMetadata> getAllQueuesMetadata(RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return new ArrayList<>(state.getQueues().values());
        }
    }

    /**
     * Null when there is no such queue.
     */
    public QueueMetadata getQueueMetadata(String queueName, RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return state.getQueues().get(queueName);
        }
    }

    public List<SubscriptionMetadata> getSubscriptionMetadata(String queueName, RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return new ArrayList<>(state.getSubscriptions().getOrDefault(queueName, List.of()));
        }
    }

    public QueueMetadata createQueue(RequestContext requestContext, String queueName) {
        return CpiSystemState.of(requestContext).createQueue(queueName);
    }

    public SubscriptionMetadata createSubscription(RequestContext requestContext, String queueName, String topicPattern) {
        return CpiSystemState.of(requestContext).createSubscription(queueName, topicPattern);
    }

    public void deleteQueue(RequestContext requestContext, String queueName) {
        CpiSystemState.of(requestContext).deleteQueue(queueName);
    }
}
