/*
 * Holds one polled asynchronous group as built once through its builder: the root entry, an
 * inbound result and a list of outbound results. getMessagePollingResults flattens these into one
 * new list, with the inbound result first.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * An asynchronous group: the inbound message and the outbound messages after the sender mapping.
 */
@Getter
@Builder
public class AsyncPiMessageGroup implements PiMessageGroup {

    private final AdapterFrameworkIrtData rootAfd;
    private final MessagePollingResult inboundMessagePollingResult;
    /**
     * The builder default makes the list empty rather than null when the builder never sets it, so
     * collect always receives a list.
     */
    @Builder.Default
    private final List<MessagePollingResult> outboundMessagePollingResults = new ArrayList<>();

    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        // A null inbound result is left out, as happens for a regression test run. Each call
        // builds a new list, so adding to the returned list does not change this group.
        return PiMessageGroup.collect(inboundMessagePollingResult, outboundMessagePollingResults);
    }
}
