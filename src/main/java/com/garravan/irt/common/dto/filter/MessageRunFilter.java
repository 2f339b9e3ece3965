/*
 * Filters message runs by test run, group id, status and error message. wrapParams rewrites the
 * group id and error message texts in place and turns the trimmed status text into a list of
 * MessageRunStatus values. getPossibleColumnNames supplies the names a sort column is checked
 * against.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.MessageRunStatus;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.util.Objects.nonNull;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunFilter extends AbstractFilter {

    /**
     * Built with Arrays.asList, so the list has a fixed size, and getPossibleColumnNames hands out
     * this same shared instance on every call.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "MESSAGE_GROUP_ID",
        "RUN_STATUS",
        "SENDING_DATE",
        "ERROR_MESSAGE"
    );

    /**
     * Not rewritten by wrapParams, so it is used exactly as given.
     */
    private String testRunId;
    private String messageGroupId;
    private String runStatus;
    private String errorMessage;
    /**
     * Derived from runStatus (a part of a status name) by wrapParams.
     */
    private List<MessageRunStatus> runStatuses;

    public MessageRunFilter(String organizationId) {
        super(organizationId);
    }

    public MessageRunFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects,
                            String testRunId, String messageGroupId, String runStatus, String errorMessage) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.testRunId = testRunId;
        this.messageGroupId = messageGroupId;
        this.runStatus = runStatus;
        this.errorMessage = errorMessage;
    }

    @Override
    public void wrapParams() {
        this.messageGroupId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.messageGroupId);
        // Trimming first means " x " and "x" select the same statuses. A null status stays null
        // and is still passed on.
        this.runStatus = nonNull(this.runStatus) ? this.runStatus.trim() : null;
        // Unlike the typed fields of the message filters, runStatuses is always overwritten here,
        // so a list set in code does not survive wrapParams.
        this.runStatuses = MessageRunStatus.convertFromPartOfName(this.runStatus);
        this.errorMessage = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.errorMessage);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
