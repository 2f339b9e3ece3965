/*
 * Binds an alert search body whose filter keys use upper-case JSON names, and copies it, with
 * paging and sorting, into an AlertFilter for an organization id the caller supplies.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.AlertFilter;
import com.garravan.irt.common.dto.filter.SortEntity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class AlertFilterRequest {

    protected List<SortEntity> sortEntities;

    /**
     * Primitive int, so a body without this key, or without countOfSkippedObjects, yields 0 rather
     * than null.
     */
    protected int countOfObjectsOnPage;

    protected int countOfSkippedObjects;

    @JsonProperty("RULE_TITLE")
    private String ruleSubject;

    @JsonProperty("INT_OBJECT")
    private String integrationObject;

    @JsonProperty("MESSAGE_ID")
    private String messageId;

    @JsonProperty("STATUS")
    private String status;

    @JsonProperty("NOTIFICATIONS_STATUS")
    private String notificationsStatus;

    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;

    @JsonProperty("ALERT_TYPE")
    private String alertType;

    @JsonProperty("GROUP_ID")
    private String groupId;

    @JsonProperty("ID")
    private String alertId;

    @JsonProperty("CORRELATION_ID")
    private String correlationId;

    /**
     * Boxed Integer, so an absent DAY_OF_WEEK reaches the filter as null.
     */
    @JsonProperty("DAY_OF_WEEK")
    private Integer dayOfWeek;

    public AlertFilter toAlertFilter(String organizationId) {
        return new AlertFilter(
                organizationId,
                sortEntities,
                countOfObjectsOnPage,
                countOfSkippedObjects,
                ruleSubject,
                integrationObject,
                messageId,
                status,
                notificationsStatus,
                errorMessage,
                alertType,
                groupId,
                alertId,
                correlationId,
                dayOfWeek
        );
    }
}
