/*
 * Wraps the event mesh client per agent: each operation builds a request context from the agent
 * and forwards one client call. Listing all subscriptions first lists the queues, then fetches
 * each queue's subscriptions in a parallel stream, yielding nothing for queues whose lookup fails.
 * The setup method makes sure the queue exists and reads its current subscriptions. It then
 * creates each missing topic pattern in its own asynchronous task, collects failures in a shared
 * concurrent queue, waits for all tasks and throws one aggregated error.
 */
package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.AgentSearchService;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshCrudService {

    private final AgentSearchService agentSearchService;

    private final EventMeshClient eventMeshClient;
    private final RequestContextCreationService requestContextCreationService;

    public List<QueueMetadata> getAllQueuesMetadata(String agentId, String organizationId) {
        log.debug("#getAllQueuesMetadata: agentId={}, organizationId={}", agentId, organizationId);
        // The agent comes from the organization-scoped lookup before any client call is made.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getAllQueuesMetadata(requestContext);
    }

    public List<SubscriptionMetadata> getAllSubscriptionsMetadata(String agentId, String organizationId) {
        log.debug("#getAllSubscriptionsMetadata: agentId={}, organizationId={}", agentId, organizationId);

        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // The Agent overload builds its own request context; a second one is built below for the
        // subscription calls.
        List<QueueMetadata> allQueuesMetadata = getAllQueuesMetadata(agent);

        // Names are deduplicated, so a queue listed twice is queried once.
        Set<String> queueNames = allQueuesMetadata.stream()
                .map(QueueMetadata::getName)
                .collect(Collectors.toSet());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Per-queue calls run in parallel, and a failing queue contributes nothing instead of
        // failing the whole call, so the list can be partial; Stream.toList returns an
        // unmodifiable list.
        return queueNames.parallelStream()
                .flatMap(queueMetadata -> getSubscriptionMetadataStream(queueMetadata, requestContext))
                .toList();
    }

    public List<SubscriptionMetadata> getSubscriptionsMetadataForQueue(String queueName, Agent agent) {
        log.debug("#getSubscriptionsMetadataForQueue: queueName={}, agent={}", queueName, agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getSubscriptionMetadata(queueName, requestContext);
    }

    public List<QueueMetadata> getAllQueuesMetadata(Agent agent) {
        log.debug("#getAllQueuesMetadata: agent={}", agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getAllQueuesMetadata(requestContext);
    }

    public QueueMetadata getQueueMetadata(String queueName, Agent agent) {
        log.debug("#getQueueMetadata: queueName={}, agent={}", queueName, agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getQueueMetadata(queueName, requestContext);
    }

    public QueueMetadata createQueue(String queueName, Agent agent) {
        log.debug("#createQueue: queueName={}, agent={}", queueName, agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.createQueue(requestContext, queueName);
    }

    public SubscriptionMetadata createSubscription(String queueName, String topic, Agent agent) {
        log.debug("#createSubscription: queueName={}, topic={}, agent={}", queueName, topic, agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.createSubscription(requestContext, queueName, topic);
    }

    public void createGarravanQueueAndSubscriptions(
            List<SubscriptionMetadata> subscriptionMetadataForCreation,
            String integrationQueueName,
            Agent agent
    ) {
        log.debug("#createGarravanQueueAndSubscriptions: subscriptionMetadataForCreation={}, agent={}", subscriptionMetadataForCreation, agent.getSystemId());
        ConcurrentLinkedQueue<Throwable> exceptions = new ConcurrentLinkedQueue<>();

        QueueMetadata queueMetadata = getQueueMetadata(integrationQueueName, agent);

        // A null metadata result is taken to mean the queue is missing, so it is created; the name
        // then read from the created metadata drives the subscription lookup.
        if (Objects.isNull(queueMetadata)) {
            queueMetadata = createQueue(integrationQueueName, agent);
            log.debug("Created queue={}", queueMetadata);
        }

        // Existing subscriptions are read once before any task starts, so every task checks this
        // snapshot rather than other tasks' results.
        List<SubscriptionMetadata> subscriptions = getSubscriptionsMetadataForQueue(queueMetadata.getName(), agent);
        // Only topic patterns are used, and duplicates collapse, so each pattern gets at most one
        // task.
        Set<String> subscriptionsToAdd = subscriptionMetadataForCreation.stream()
                .map(SubscriptionMetadata::getTopicPattern)
                .collect(Collectors.toSet());

        // Each task starts at once via runAsync on the common pool, and handle turns every failure
        // into an entry in exceptions.
        List<CompletableFuture<Void>> subscriptionTasks = subscriptionsToAdd.stream()
                .map(subscriptionMetadata -> createSubscriptionsAsync(
                        subscriptionMetadata,
                        subscriptions,
                        integrationQueueName,
                        agent,
                        exceptions
                ))
                .toList();

        CompletableFuture<Void> allOfFutures = CompletableFuture.allOf(subscriptionTasks.toArray(new CompletableFuture[0]));
        // join waits for every task and does not throw, because each future was already handled.
        allOfFutures.join();

        // Example: two failed topics give the header line followed by two lines, each starting
        // with "  -> ".
        if (!exceptions.isEmpty()) {
            String aggregatedErrorMessage = exceptions.stream()
                    .map(Throwable::toString)
                    .collect(Collectors.joining("\n  -> "));

            String finalMessage = "One or more subscription setups failed:\n  -> " + aggregatedErrorMessage;

            throw new EventMeshException(finalMessage);
        }
    }

    public void deleteQueue(String queueName, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        eventMeshClient.deleteQueue(requestContext, queueName);
    }

    private CompletableFuture<Void> createSubscriptionsAsync(
            String topicToAdd,
            List<SubscriptionMetadata> existingSubscriptions,
            String integrationQueueName,
            Agent agent,
            ConcurrentLinkedQueue<Throwable> exceptions
    ) {
        return CompletableFuture
                .runAsync(() -> {
                    // A pattern counts as existing only on an exact, case-sensitive match; an
                    // empty or null snapshot means every pattern is created.
                    boolean subscriptionExists = CollectionUtils.isNotEmpty(existingSubscriptions) &&
                            existingSubscriptions.stream()
                                    .anyMatch(existing ->
                                            existing.getTopicPattern().equals(topicToAdd)
                                    );

                    if (!subscriptionExists) {
                        SubscriptionMetadata subscriptionMetadataCreated = createSubscription(
                                integrationQueueName,
                                topicToAdd,
                                agent
                        );
                        log.debug("Created subscription={}", subscriptionMetadataCreated);
                    }
                })
                .handle((result, ex) -> {
                    if (ex != null) {
                        exceptions.add(ex);
                        log.error("Error while creating queue/subscription for {}: {}", topicToAdd, ex.getMessage(), ex);
                    }
                    // Returning null completes the future normally, which lets allOf finish
                    // without throwing.
                    return null;
                });
    }

    /**
     * A null from the client is treated as no subscriptions, and any exception is logged and also
     * yields an empty stream, so one queue cannot abort the parallel listing.
     */
    private Stream<SubscriptionMetadata> getSubscriptionMetadataStream(String queueName, RequestContext requestContext) {
        try {
            List<SubscriptionMetadata> subscriptionsMetadata = eventMeshClient.getSubscriptionMetadata(queueName, requestContext);

            return (subscriptionsMetadata == null) ? Stream.empty() : subscriptionsMetadata.stream();
        } catch (Exception e) {
            log.warn("Failed to retrieve subscriptions for queue '{}'. Reason: {}", queueName, e.getMessage(), e);

            return Stream.empty();
        }
    }

}
