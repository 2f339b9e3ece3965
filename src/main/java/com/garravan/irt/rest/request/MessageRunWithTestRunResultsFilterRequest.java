/*
 * Holds a filter request for message runs together with their test run results. Jackson binds the
 * JSON body to the fields, mostly through upper-case keys, and Lombok generates the getters,
 * setters and toString. toMessageRunWithTestRunResultsFilter then copies each field, plus an
 * organization id supplied by the caller, into a MessageRunWithTestRunResultsFilter. Fields marked
 * @JsonIgnore are never read from JSON, so they reach the filter only if code calls their setters
 * before the conversion.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageRunWithTestRunResultsFilterRequest {

    protected List<SortEntity> sortEntities;
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;
    /**
     * Binds under the key "testRunId", unlike the upper-case keys below.
     */
    private String testRunId;
    @JsonProperty("MESSAGE_GROUP_ID")
    private String messageGroupId;
    /**
     * The status arrives as a plain name string; the typed list messageRunStatuses is filled
     * separately, since JSON cannot set it.
     */
    @JsonProperty("MESSAGE_RUN_STATUS")
    private String messageRunStatusName;
    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;

    @JsonProperty("DIRECTION")
    protected String directionName;

    @JsonProperty("ORDER_NUM")
    protected String orderNumber;

    @JsonProperty("PROCESSING_TYPE")
    protected String processingTypeShortName;

    @JsonProperty("STAGE")
    protected String stageNumberString;

    @JsonProperty("MSG_TYPE")
    protected String payloadType;

    @JsonProperty("FROM_PARTY")
    protected String fromParty;
    @JsonProperty("FROM_COMPONENT")
    protected String fromComponent;

    @JsonProperty("INTERFACE_NAME")
    protected String interfaceName;
    @JsonProperty("INTERFACE_NAMESPACE")
    protected String interfaceNamespace;

    @JsonProperty("TO_PARTY")
    protected String toParty;
    @JsonProperty("TO_COMPONENT")
    protected String toComponent;

    @JsonProperty("MODEL_STEP_ID")
    protected String modelStepId;

    @JsonProperty("STEP_NAME")
    protected String stepName;
    /**
     * Boxed Integer, so an absent key stays null rather than becoming 0.
     */
    @JsonProperty("CHILD_COUNT")
    protected Integer childCount;
    @JsonProperty("BRANCH_ID")
    protected String branchId;
    @JsonProperty("ACTIVITY")
    protected String activity;
    @JsonProperty("SPLIT_INDEX")
    protected Integer splitIndex;
    @JsonProperty("MULTICAST_INDEX")
    protected Integer multicastIndex;
    @JsonProperty("GARRAVAN_SPLIT_INDEX")
    protected String garravanSplitIndex;
    @JsonProperty("GARRAVAN_MULTICAST_INDEX")
    protected String garravanMulticastIndex;

    @JsonProperty("IFLOW_TECHNICAL_NAME")
    protected String iflowTechnicalName;

    @JsonProperty("RELATES_TO_FIRST_MPL")
    protected Boolean relatesToFirstMpl;

    @JsonProperty("MESSAGE")
    protected String message;
    @JsonProperty("PARTNER")
    protected String partner;

    @JsonProperty("GROUP_ID")
    protected String groupId;

    @JsonIgnore
    protected List<Direction> directions;

    @JsonIgnore
    protected List<ProcessingType> processingTypes;

    @JsonIgnore
    protected MessageProcessingStage stage;

    /**
     * Run and result statuses stay as raw name strings here; their typed lists are ignored by
     * JSON.
     */
    @JsonProperty("RUN_STATUS")
    protected String runStatusName;

    @JsonProperty("RESULT_STATUS")
    protected String resultStatusName;

    @JsonIgnore
    protected List<MessageRunStatus> messageRunStatuses;

    @JsonIgnore
    protected List<TestRunResultStatus> resultStatuses;

    /**
     * Arguments are passed by position, and most are Strings, so swapping two of them would still
     * compile but filter on the wrong column; the order must follow the
     * MessageRunWithTestRunResultsFilter constructor. organizationId comes from the caller, not
     * the request body, and the list fields are passed as the same references.
     */
    public MessageRunWithTestRunResultsFilter toMessageRunWithTestRunResultsFilter(String organizationId) {
        return new MessageRunWithTestRunResultsFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            directionName,
            orderNumber,
            processingTypeShortName,
            stageNumberString,
            payloadType,
            fromParty,
            fromComponent,
            interfaceName,
            interfaceNamespace,
            toParty,
            toComponent,
            modelStepId,
            stepName,
            childCount,
            branchId,
            activity,
            splitIndex,
            multicastIndex,
            garravanSplitIndex,
            garravanMulticastIndex,
            iflowTechnicalName,
            relatesToFirstMpl,
            message,
            partner,
            groupId,
            directions,
            processingTypes,
            stage,
            testRunId,
            messageGroupId,
            messageRunStatusName,
            errorMessage,
            runStatusName,
            resultStatusName,
            messageRunStatuses,
            resultStatuses
        );
    }
}
