/*
 * Declares the two batch entry points for polling PI messages: one takes regression test message
 * runs and the other takes root message ids for recordings. Each also takes the agent, the
 * integration object polling request, the polling requests for the batch and the HTTP client. The
 * implementation in this package returns only after the whole batch has been run.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import java.util.List;

public interface PiMessagesPollingPipelineApi {

    void pollPiTestMessages(
        List<MessageRun> messageRuns,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<TestRunPollingRequest> testRunPollingRequests,
        PollingHttpClient pollingHttpClient
    );

    void pollPiMessagesForRecordings(
        List<String> rootMessageIds,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        PollingHttpClient pollingHttpClient
    );
}
