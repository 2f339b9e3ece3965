/*
 * A process-local registry of integration object polling requests keyed by their id. A
 * ConcurrentHashMap backs it, so several threads can read and add at the same time. Stored objects
 * are returned by reference, so a change made to a fetched request is seen by every other reader.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The integration object polling requests of this instance, by their id. The requests are kept as
 * they are, so the polling updates them in place.
 */
@Component
public class IntegrationObjectPollingCache {

    private final Map<String, IntegrationObjectPollingRequest> integrationObjectPollingRequests = new ConcurrentHashMap<>();

    public IntegrationObjectPollingRequest get(String integrationObjectPollingRequestId) {
        return integrationObjectPollingRequests.get(integrationObjectPollingRequestId);
    }

    /**
     * A request with the same id replaces the earlier one. A null id makes ConcurrentHashMap
     * throw.
     */
    public void put(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        integrationObjectPollingRequests.put(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId(), integrationObjectPollingRequest);
    }

    /**
     * A live view of the map rather than a copy; entries put while iterating may or may not show
     * up.
     */
    public Collection<IntegrationObjectPollingRequest> values() {
        return integrationObjectPollingRequests.values();
    }

    public List<IntegrationObjectPollingRequest> findByIntegrationObjectId(String integrationObjectId) {
        // A linear scan over all requests. Requests without an integration object are skipped, and
        // finished requests are included.
        return integrationObjectPollingRequests.values().stream()
            .filter(request -> request.getIntegrationObject() != null && Objects.equals(request.getIntegrationObject().getId(), integrationObjectId))
            .toList();
    }
}
