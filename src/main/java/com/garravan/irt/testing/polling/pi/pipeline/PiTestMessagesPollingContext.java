/*
 * Polling context for regression test message runs that indexes each test run polling request by
 * its test run id.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
class PiTestMessagesPollingContext extends PiMessagesPollingContext {

    private final Map<String, TestRunPollingRequest> testRunPollingRequests;

    public PiTestMessagesPollingContext(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<TestRunPollingRequest> testRunPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        super(agent, integrationObjectPollingRequest, pollingHttpClient);
        // Collectors.toMap throws IllegalStateException if two requests share a test run id, so
        // the list must hold at most one request per test run. pollTestMessageGroup looks up test
        // runs here using the message run's test run id.
        this.testRunPollingRequests = testRunPollingRequests
            .stream()
            .collect(
                Collectors.toMap(
                    testRunPollingRequest -> testRunPollingRequest.getTestRun().getId(),
                    Function.identity()
                )
            );
    }
}
