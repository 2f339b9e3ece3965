/*
 * Immutable response holding a list of items. Each item names a test run result together with its
 * model step, branch, activity, child count and split and multicast indices.
 */
package com.garravan.irt.common.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The unexpected results of one message group, each with the interface data that tells it apart.
 */
@Getter
@ToString
@AllArgsConstructor
public class GetUnexpectedTestRunResultsResponse {

    private final List<MessageInterfaceShortDataItem> items;

    @Getter
    @ToString
    @AllArgsConstructor
    public static class MessageInterfaceShortDataItem {

        private final String testRunResultId;
        private final String modelStepId;
        /**
         * Boxed Integers, so a missing count or index can stay null instead of reading as 0.
         */
        private final Integer childCount;
        private final String branchId;
        private final String activity;
        private final Integer splitIndex;
        private final Integer multicastIndex;
        /**
         * String counterparts of the split and multicast indices, held beside the Integer ones.
         */
        private final String garravanSplitIndex;
        private final String garravanMulticastIndex;
    }
}
