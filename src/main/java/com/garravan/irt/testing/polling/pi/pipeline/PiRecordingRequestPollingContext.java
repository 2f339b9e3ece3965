/*
 * Polling context for recording requests that indexes each recording request polling request under
 * every root message id stored in its recording request's additional data.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
class PiRecordingRequestPollingContext extends PiMessagesPollingContext {

    /**
     * pollMessageGroupForRecordingRequest reads this map to find the request for a split root id.
     * If two requests list the same root id, the later one in the list wins because put replaces
     * the earlier entry.
     */
    private final Map<String, RecordingRequestPollingRequest> rootMessageIdToRecordingRequestPollingRequest;

    public PiRecordingRequestPollingContext(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        super(agent, integrationObjectPollingRequest, pollingHttpClient);
        rootMessageIdToRecordingRequestPollingRequest = new HashMap<>();
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            for (String rootMessageId : recordingRequestPollingRequest.getRecordingRequest().getDeserializedAdditionalData().getRootMessageIds()) {
                rootMessageIdToRecordingRequestPollingRequest.put(rootMessageId, recordingRequestPollingRequest);
            }
        }
    }
}
