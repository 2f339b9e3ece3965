/*
 * Fills in the aggregation for recording-request polling: the context comes from the recording
 * header, group results are filed as recorded messages, and owners are matched by recording
 * request id.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.integration.dto.ReceivedMessage;

import org.apache.camel.Exchange;
import org.springframework.stereotype.Component;

/**
 * Aggregates the message groups polled for recording requests.
 */
@Component
class PiPollingForRecordingRequestsAggregationStrategy extends PiMessagesPollingAggregation {

    @Override
    PiMessagesPollingContext context(Exchange exchange) {
        // The header is converted to the concrete context class, so owner can later cast the
        // context without checking.
        return exchange.getIn().getHeader(PiMessagesPollingPipeline.PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER, PiRecordingRequestPollingContext.class);
    }

    @Override
    ReceivedMessage.Type receivedMessageType() {
        return ReceivedMessage.Type.RECORDED_MESSAGE;
    }

    @Override
    AbstractEntityPollingRequest owner(PiMessagesPollingContext context, String ownerEntityId) {
        // The map is keyed by root message id and not by owner, so this scans every value and
        // returns the first request whose entity id equals ownerEntityId. The scan is linear in
        // the number of recording requests and returns null when none match.
        return ((PiRecordingRequestPollingContext) context).getRootMessageIdToRecordingRequestPollingRequest().values().stream()
            .filter(recordingRequestPollingRequest -> recordingRequestPollingRequest.getEntityId().equals(ownerEntityId))
            .findFirst()
            .orElse(null);
    }
}
