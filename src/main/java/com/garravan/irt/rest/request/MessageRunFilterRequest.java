/*
 * Holds paging, sort and run-level criteria for a message-run search taken from JSON.
 * toMessageRunFilter copies them, with a caller-supplied organization id, into a MessageRunFilter.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.SortEntity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageRunFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    /**
     * Unlike the upper-case keys below, this binds from the JSON key testRunId.
     */
    private String testRunId;

    @JsonProperty("MESSAGE_GROUP_ID")
    private String messageGroupId;

    @JsonProperty("RUN_STATUS")
    private String runStatus;

    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;

    /**
     * Arguments are positional, so their order must match the MessageRunFilter constructor.
     */
    public MessageRunFilter toMessageRunFilter(String organizationId) {
        return new MessageRunFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            testRunId,
            messageGroupId,
            runStatus,
            errorMessage
        );
    }
}
