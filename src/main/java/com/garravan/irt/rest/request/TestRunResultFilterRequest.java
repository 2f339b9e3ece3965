/*
 * Holds the JSON body of a search over test-run results and converts it into a TestRunResultFilter
 * scoped to one organization. Most criteria arrive as strings or boxed numbers under upper-case
 * keys. toTestRunResultFilter passes all of them, in constructor order, together with the caller's
 * organization id.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class TestRunResultFilterRequest {
    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    @JsonProperty("DIRECTION")
    private String directionName;
    @JsonProperty("ORDER_NUM")
    private String orderNumber;
    @JsonProperty("PROCESSING_TYPE")
    private String processingTypeShortName;
    @JsonProperty("STAGE")
    private String stageNumberString;
    @JsonProperty("MSG_TYPE")
    private String payloadType;
    @JsonProperty("FROM_PARTY")
    private String fromParty;
    @JsonProperty("FROM_COMPONENT")
    private String fromComponent;
    @JsonProperty("INTERFACE_NAME")
    private String interfaceName;
    @JsonProperty("INTERFACE_NAMESPACE")
    private String interfaceNamespace;
    @JsonProperty("TO_PARTY")
    private String toParty;
    @JsonProperty("TO_COMPONENT")
    private String toComponent;
    @JsonProperty("MODEL_STEP_ID")
    private String modelStepId;
    @JsonProperty("STEP_NAME")
    private String stepName;
    /**
     * Boxed Integer and Boolean fields stay null when the key is missing, so a missing value can
     * be told apart from 0 or false.
     */
    @JsonProperty("CHILD_COUNT")
    private Integer childCount;
    @JsonProperty("BRANCH_ID")
    private String branchId;
    @JsonProperty("ACTIVITY")
    private String activity;
    @JsonProperty("SPLIT_INDEX")
    private Integer splitIndex;
    @JsonProperty("MULTICAST_INDEX")
    private Integer multicastIndex;
    @JsonProperty("GARRAVAN_SPLIT_INDEX")
    private String garravanSplitIndex;
    @JsonProperty("GARRAVAN_MULTICAST_INDEX")
    private String garravanMulticastIndex;
    @JsonProperty("IFLOW_TECHNICAL_NAME")
    protected String iflowTechnicalName;
    @JsonProperty("RELATES_TO_FIRST_MPL")
    private Boolean relatesToFirstMpl;
    @JsonProperty("MESSAGE")
    private String message;
    @JsonProperty("PARTNER")
    private String partner;
    @JsonProperty("GROUP_ID")
    private String groupId;
    @JsonIgnore
    private List<Direction> directions;
    @JsonIgnore
    private List<ProcessingType> processingTypes;
    @JsonIgnore
    private MessageProcessingStage stage;
    /**
     * testRunId has no annotation, so its JSON key is testRunId rather than an upper-case name.
     */
    private String testRunId;
    @JsonProperty("RESULT_STATUS")
    private String resultStatusName;
    @JsonIgnore
    private List<TestRunResultStatus> resultStatuses;

    /**
     * The filter receives both the raw strings and the ignored typed fields. With 35 positional
     * arguments, adding or reordering a field means changing this constructor call to match.
     */
    public TestRunResultFilter toTestRunResultFilter(String organizationId) {
        return new TestRunResultFilter(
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
            resultStatusName,
            resultStatuses
        );
    }
}
