/*
 * Holds a polled synchronous group as four optional stage results, in the order of the round trip:
 * the inbound message, the outbound message before the sync service call, the service response and
 * the final response. Any of them may be null, for example the inbound one for a regression test
 * run or the response when the 3rd stage is not needed.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A synchronous group: the inbound message, the request to the sync service, its response and the
 * final response to the sender.
 */
@Getter
@Builder
public class SyncPiMessageGroup implements PiMessageGroup {

    private final AdapterFrameworkIrtData rootAfd;
    private final MessagePollingResult inboundMessagePollingResult;
    private final MessagePollingResult outboundMessageBeforeSyncServiceCallPollingResult;
    private final MessagePollingResult syncServiceResponseMessagePollingResult;
    private final MessagePollingResult finalOutboundMessagePollingResult;

    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        // The argument order fixes the order of the returned list. Null stage results are dropped,
        // so a list position does not always match a stage number.
        return PiMessageGroup.collect(
            inboundMessagePollingResult,
            outboundMessageBeforeSyncServiceCallPollingResult,
            syncServiceResponseMessagePollingResult,
            finalOutboundMessagePollingResult
        );
    }
}
