/*
 * Immutable result of a message group lookup: the groups found, the count of messages already
 * processed, and the progress log lines gathered during the lookup. All are set once through the
 * constructor.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.testing.polling.pi.dto.MessageGroupLookupResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Message groups found in the PI message monitor, with how many of them were processed earlier.
 */
@Getter
@ToString
@AllArgsConstructor
public class LookupMessageGroupsResponse {

    private final List<MessageGroupLookupResult> messageGroupLookupResults;
    private final int alreadyProcessedMessagesCount;
    private final List<String> progressLogs;
}
