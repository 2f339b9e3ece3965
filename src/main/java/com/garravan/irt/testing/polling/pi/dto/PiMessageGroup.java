/*
 * Defines the common view of the group shapes, async, bridge and sync: each exposes its root entry
 * and one ordered list of message results. The static collect helper lets each implementation
 * flatten its own mix of single results and lists without special-casing nulls.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The messages polled for one PI message group: the root message entry (AFD) and the polling
 * result of each message of the group, in the order of its stages.
 */
public interface PiMessageGroup {

    AdapterFrameworkIrtData getRootAfd();

    List<MessagePollingResult> getMessagePollingResults();

    /**
     * The given results and lists of results in their order, without the missing ones.
     */
    static List<MessagePollingResult> collect(Object... resultsOrLists) {
        List<MessagePollingResult> results = new ArrayList<>();
        for (Object resultOrList : resultsOrLists) {
            if (resultOrList instanceof MessagePollingResult result) {
                results.add(result);
            } else if (resultOrList instanceof List<?> list) {
                list.stream().filter(Objects::nonNull).map(MessagePollingResult.class::cast).forEach(results::add);
            }
        }
        return results;
    }
}
