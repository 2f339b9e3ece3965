/*
 * Holds what every polling call of one batch shares: the agent, the integration object polling
 * request and the HTTP client used for polling. Subclasses add a lookup map for the batch, and
 * each instance travels through the route as a Camel header.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import lombok.Getter;

@Getter
abstract class PiMessagesPollingContext {

    private final Agent agent;
    private final IntegrationObjectPollingRequest integrationObjectPollingRequest;
    private final PollingHttpClient pollingHttpClient;

    public PiMessagesPollingContext(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        PollingHttpClient pollingHttpClient
    ) {
        this.agent = agent;
        this.integrationObjectPollingRequest = integrationObjectPollingRequest;
        this.pollingHttpClient = pollingHttpClient;
    }
}
