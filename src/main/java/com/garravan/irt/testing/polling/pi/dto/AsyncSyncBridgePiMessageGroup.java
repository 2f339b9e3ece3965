/*
 * Holds a polled async-sync bridge group: the root entry, the inbound result, and separate
 * outbound lists for the parent and the child scenario. Unlike the plain async group, its fields
 * have setters, so a strategy can build it early and fill or replace parts later.
 * getMessagePollingResults flattens everything into one new list.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * An async-sync bridge group: the inbound message, the outbound messages of the parent scenario
 * and the messages (3rd and 4th stage) of the child scenario.
 */
@Getter
@Setter
@Builder
public class AsyncSyncBridgePiMessageGroup implements PiMessageGroup {

    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    /**
     * The builder defaults keep both lists non-null unless a setter or the builder assigns null.
     * collect skips a null list rather than failing.
     */
    @Builder.Default
    private List<MessagePollingResult> parentScenarioOutboundMessagePollingResults = new ArrayList<>();
    @Builder.Default
    private List<MessagePollingResult> childScenarioOutboundMessagePollingResults = new ArrayList<>();

    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        // The order is the inbound result, then every parent result, then every child result. Null
        // entries inside either list are dropped.
        return PiMessageGroup.collect(inboundMessagePollingResult, parentScenarioOutboundMessagePollingResults, childScenarioOutboundMessagePollingResults);
    }
}
