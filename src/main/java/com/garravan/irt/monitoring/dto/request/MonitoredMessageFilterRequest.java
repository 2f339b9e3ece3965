/*
 * Request body for filtering monitored messages. Jackson binds the upper-case JSON keys to most
 * string filters through @JsonProperty, while the sort, paging, agent and date fields bind under
 * their own property names. toMonitoredMessagesFilter then copies every field, plus an
 * organization id supplied by the caller, into a MonitoredMessageFilter.
 */
package com.garravan.irt.monitoring.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MonitoredMessageFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * The paging counts are primitive ints, so a request that omits them leaves both at 0 rather
     * than null.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    /**
     * The post-processing status stays a raw string here and is passed on unparsed.
     */
    @JsonProperty(value = "POST_PROCESSING_STATUS")
    private String postProcessingStatusStr;
    @JsonProperty(value = "INTEGRATION_OBJECT_TITLE")
    private String integrationObjectTitle;
    @JsonProperty(value = "SCENARIO_ID")
    private String scenarioId;
    @JsonProperty(value = "STATUS")
    private String status;
    @JsonProperty(value = "CUSTOM_STATUS")
    private String customStatus;
    @JsonProperty(value = "SENDER_PARTY")
    private String senderParty;
    @JsonProperty(value = "SENDER_COMPONENT")
    private String senderComponent;
    @JsonProperty(value = "INTERFACE_NAME")
    private String interfaceName;
    @JsonProperty(value = "INTERFACE_NAMESPACE")
    private String interfaceNamespace;
    /**
     * The JSON key RECEIVER_PARTY fills receiverName, while RECEIVER fills the separate receiver
     * field, so the two must not be merged.
     */
    @JsonProperty(value = "RECEIVER_PARTY")
    private String receiverName;
    @JsonProperty(value = "RECEIVER_COMPONENT")
    private String receiverComponent;
    @JsonProperty(value = "MESSAGE_ID")
    private String messageId;
    @JsonProperty(value = "LOG_LEVEL")
    private String logLevel;
    @JsonProperty(value = "APPLICATION_MESSAGE_ID")
    private String applicationMessageId;
    @JsonProperty(value = "APPLICATION_MESSAGE_TYPE")
    private String applicationMessageType;
    @JsonProperty(value = "SENDER")
    private String sender;
    @JsonProperty(value = "RECEIVER")
    private String receiver;
    @JsonProperty(value = "CUSTOM_HEADERS")
    private String customHeaders;
    private String agentId;
    private Date fromDate;
    private Date toDate;

    /**
     * The organization id comes from the caller, not the body. Arguments are positional, so
     * swapping two adjacent String parameters would still compile but filter on the wrong field.
     */
    public MonitoredMessageFilter toMonitoredMessagesFilter(String organizationId) {
        return new MonitoredMessageFilter(
                organizationId,
                sortEntities,
                countOfObjectsOnPage,
                countOfSkippedObjects,
                postProcessingStatusStr,
                integrationObjectTitle,
                scenarioId,
                status,
                customStatus,
                senderParty,
                senderComponent,
                interfaceName,
                interfaceNamespace,
                receiverName,
                receiverComponent,
                messageId,
                logLevel,
                applicationMessageId,
                applicationMessageType,
                sender,
                receiver,
                customHeaders,
                agentId,
                fromDate,
                toDate
        );
    }

}
