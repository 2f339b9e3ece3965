/*
 * Merges the per-group exchanges of a Camel split into one exchange, whose body becomes the list
 * of every MessageGroupPollingResult. For each group result, it records the message entry request
 * under its owner in the shared IntegrationObjectPollingRequest and adds one to the owner's
 * statistics per result status. The two subclasses supply how the context is read from the
 * exchange header, which message type the request is filed under and how the owner is found by id.
 * The shared request is changed only while holding its monitor.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupPollingResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;

/**
 * Files the message entry of each polled group under its owner (recording request or test run) in
 * the integration object polling request, counts its results per polling status and collects the
 * group results as the body. Items whose polling failed carry no group result and are left out.
 */
abstract class PiMessagesPollingAggregation implements AggregationStrategy {

    @Override
    public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
        // The new body must be read before the next lines run: on the first call the new exchange
        // becomes the result, and its body is replaced by an empty list. Without this read, the
        // first group's result would be lost.
        Object body = newExchange.getIn().getBody();
        // The first exchange, where oldExchange is null, is reused as the accumulator, so every
        // later call appends to the list stored in its body.
        Exchange result = oldExchange != null ? oldExchange : newExchange;
        if (oldExchange == null) {
            result.getIn().setBody(new ArrayList<MessageGroupPollingResult>());
        }
        // Bodies of any other type add nothing to the list or the statistics, but the accumulator
        // is still returned, so the pipeline keeps going.
        if (body instanceof MessageGroupPollingResult messageGroupPollingResult) {
            @SuppressWarnings("unchecked")
            List<MessageGroupPollingResult> results = result.getIn().getBody(List.class);
            results.add(messageGroupPollingResult);
            PiMessagesPollingContext context = context(newExchange);
            MessageEntryPollingRequest messageEntryPollingRequest = messageGroupPollingResult.getMessageEntryPollingRequest();
            IntegrationObjectPollingRequest integrationObjectPollingRequest = context.getIntegrationObjectPollingRequest();
            // Every exchange shares one IntegrationObjectPollingRequest through the context, so
            // the update and the statistics merge happen together under its lock. Another
            // aggregation cannot interleave between them.
            synchronized (integrationObjectPollingRequest) {
                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest,
                    messageEntryPollingRequest.getOwnerEntityId(),
                    receivedMessageType(),
                    null,
                    messageEntryPollingRequest.getStatus()
                );
                AbstractEntityPollingRequest owner = owner(context, messageEntryPollingRequest.getOwnerEntityId());
                // With no matching owner, the request is still filed, but no statistics are
                // counted.
                if (owner != null) {
                    for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                        // Results without a status are not counted. For example, statuses
                        // DOWNLOADED, DOWNLOADED and null add 2 to DOWNLOADED and nothing else.
                        if (messagePollingResult.getStatus() != null) {
                            // merge starts a missing status at 1 and otherwise adds 1 to the
                            // existing count.
                            owner.getPollingStatistics().merge(messagePollingResult.getStatus(), 1, Integer::sum);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the subclass's context from its own exchange header.
     */
    abstract PiMessagesPollingContext context(Exchange exchange);

    abstract ReceivedMessage.Type receivedMessageType();

    /**
     * Returns null when no polling request of the owning entity is known.
     */
    abstract AbstractEntityPollingRequest owner(PiMessagesPollingContext context, String ownerEntityId);
}
