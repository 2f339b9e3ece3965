/*
 * Filters the alert table by rule subject, object, message, status, notification status, error,
 * type, group, alert id, correlation id and day of week. Every text field is turned into a
 * "contains" LIKE pattern by wrapParams, and the day of week is used as a plain number. Sorting is
 * allowed only on the fixed column names listed below.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AlertFilter extends AbstractFilter {

    /**
     * The JSON keys of AlertFilterRequest.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "RULE_TITLE",
        "INT_OBJECT",
        "MESSAGE_ID",
        "STATUS",
        "NOTIFICATIONS_STATUS",
        "ERROR_MESSAGE",
        "ALERT_TYPE",
        "GROUP_ID",
        "ID",
        "CORRELATION_ID",
        "DAY_OF_WEEK"
    );

    /**
     * Text conditions that stay raw until wrapParams runs. A second wrapParams call changes
     * nothing, because "%x%" already holds '%' and is only trimmed.
     */
    private String ruleSubject;
    private String integrationObject;
    private String messageId;
    private String status;
    private String notificationsStatus;
    private String errorMessage;
    private String alertType;
    private String groupId;
    private String alertId;
    private String correlationId;
    /**
     * Left as a number and never touched by wrapParams, so null is the only way to leave it unset.
     */
    private Integer dayOfWeek;

    public AlertFilter(String organizationId) {
        super(organizationId);
    }

    public AlertFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String ruleSubject,
        String integrationObject,
        String messageId,
        String status,
        String notificationsStatus,
        String errorMessage,
        String alertType,
        String groupId,
        String alertId,
        String correlationId,
        Integer dayOfWeek
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.ruleSubject = ruleSubject;
        this.integrationObject = integrationObject;
        this.messageId = messageId;
        this.status = status;
        this.notificationsStatus = notificationsStatus;
        this.errorMessage = errorMessage;
        this.alertType = alertType;
        this.groupId = groupId;
        this.alertId = alertId;
        this.correlationId = correlationId;
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Every text becomes a LIKE pattern; the day of week is used as given.
     */
    @Override
    public void wrapParams() {
        // For example, " Error 42 " becomes "%Error 42%", "ERR%" stays "ERR%", and a blank text
        // gives null, so that field sets no condition.
        ruleSubject = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(ruleSubject);
        integrationObject = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(integrationObject);
        messageId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(messageId);
        status = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(status);
        notificationsStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(notificationsStatus);
        errorMessage = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(errorMessage);
        alertType = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(alertType);
        groupId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(groupId);
        alertId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(alertId);
        correlationId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(correlationId);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
