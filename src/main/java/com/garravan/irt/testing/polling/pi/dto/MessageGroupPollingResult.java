/*
 * Holds the immutable outcome of polling one group: the root id, an optional root entry and the
 * polling request that carries the per-message results and the owner. The aggregation strategies
 * read the request to file results under their owner.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of polling one message group: its root message id, the root message entry when the
 * group was polled, and the message entry polling request with the results.
 */
@Getter
@ToString
@AllArgsConstructor
public class MessageGroupPollingResult {

    private final String rootAfdId;
    private final AdapterFrameworkIrtData rootAfd;
    private final MessageEntryPollingRequest messageEntryPollingRequest;

    /**
     * Covers a group with no root entry to keep: rootAfd stays null, so a reader must null-check
     * it, while rootAfdId still identifies the group.
     */
    public MessageGroupPollingResult(String rootAfdId, MessageEntryPollingRequest messageEntryPollingRequest) {
        this(rootAfdId, null, messageEntryPollingRequest);
    }
}
