/*
 * Fills in the aggregation for test-run polling: the context comes from the test messages header,
 * group results are filed as testing results, and owners are found directly by test run id.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.integration.dto.ReceivedMessage;

import org.apache.camel.Exchange;
import org.springframework.stereotype.Component;

/**
 * Aggregates the message groups polled for the messages that test runs sent.
 */
@Component
class PiTestMessagesPollingAggregationStrategy extends PiMessagesPollingAggregation {

    @Override
    PiMessagesPollingContext context(Exchange exchange) {
        return exchange.getIn().getHeader(PiMessagesPollingPipeline.PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER, PiTestMessagesPollingContext.class);
    }

    @Override
    ReceivedMessage.Type receivedMessageType() {
        return ReceivedMessage.Type.TESTING_RESULT;
    }

    @Override
    AbstractEntityPollingRequest owner(PiMessagesPollingContext context, String ownerEntityId) {
        // This is a direct map lookup by owner entity id, which returns null for an unknown id, so
        // no statistics are counted for it.
        return ((PiTestMessagesPollingContext) context).getTestRunPollingRequests().get(ownerEntityId);
    }
}
