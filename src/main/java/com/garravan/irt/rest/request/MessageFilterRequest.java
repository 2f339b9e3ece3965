/*
 * Carries the message-search criteria a REST client sends as JSON and turns them into a
 * MessageFilter for one organization. Jackson fills the annotated fields from upper-case keys and
 * the unannotated ones from their property names, through the Lombok setters. The caller then
 * invokes toMessageFilter with an organization id, which copies every field, in declaration order,
 * into the new filter.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageFilterRequest {

    /**
     * Paging and sort settings come from JSON keys matching these field names; the two counts are
     * primitive ints, so a request that omits them leaves them at 0.
     */
    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    /**
     * Each filter criterion is read from the upper-case JSON key named here, not from the Java
     * field name, so renaming a field does not change the wire format.
     */
    @JsonProperty("GROUP_ID")
    private String groupId;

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
     * Integer and Boolean wrappers are used here and below, so an omitted key stays null rather
     * than turning into 0 or false.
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

    /**
     * These typed lists and the stage are skipped by Jackson, so they can only be set in code
     * through their setters; from JSON they stay null.
     */
    @JsonIgnore
    private List<Direction> directions;

    @JsonIgnore
    private List<ProcessingType> processingTypes;

    @JsonIgnore
    private MessageProcessingStage stage;

    /**
     * Has no annotation, so it binds from the JSON key testCaseId.
     */
    private String testCaseId;

    /**
     * The organization id comes from the caller rather than the request body and goes first. The
     * remaining arguments are positional, so their order must match the MessageFilter constructor
     * whenever a field is added or moved.
     */
    public MessageFilter toMessageFilter(String organizationId) {
        return new MessageFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            groupId,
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
            directions,
            processingTypes,
            stage,
            testCaseId
        );
    }
}
