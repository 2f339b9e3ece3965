/*
 * Holds the filter conditions shared by messages and test run results and prepares them for a
 * query. Callers fill the text fields, either through the constructor or through the setters, and
 * then call wrapParams before the query reads the fields. That call turns the direction,
 * processing type and stage texts into typed enum values and rewrites the other texts in place.
 * The typed fields can also be set directly, and they keep those values while the matching text is
 * blank. COMMON_POSSIBLE_COLUMN_NAMES lists the column names common to both kinds of row.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter columns shared by messages and test run results (both carry the same message metadata).
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class MessageOrTestRunResultAbstractFilter extends AbstractFilter {

    /**
     * Built with Arrays.asList, so the list has a fixed size and adding or removing an element
     * throws UnsupportedOperationException. Being public and static, the same instance is shared
     * by every user.
     */
    public static final List<String> COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT = Arrays.asList(
        "ID",
        "DIRECTION",
        "ORDER_NUM",
        "PROCESSING_TYPE",
        "STAGE",
        "MSG_TYPE",
        "FROM_PARTY",
        "FROM_COMPONENT",
        "INTERFACE_NAME",
        "INTERFACE_NAMESPACE",
        "TO_PARTY",
        "TO_COMPONENT",
        "MODEL_STEP_ID",
        "STEP_NAME",
        "CHILD_COUNT",
        "BRANCH_ID",
        "ACTIVITY",
        "SPLIT_INDEX",
        "MULTICAST_INDEX",
        "GARRAVAN_SPLIT_INDEX",
        "GARRAVAN_MULTICAST_INDEX",
        "IFLOW_TECHNICAL_NAME",
        "RELATES_TO_FIRST_MPL",
        "MESSAGE",
        "PARTNER"
    );

    /**
     * These are the raw texts from the request. After wrapParams most of them hold their rewritten
     * form, while directionName, processingTypeShortName and stageNumberString stay unchanged and
     * only feed the typed fields.
     */
    protected String directionName;
    protected String orderNumber;
    protected String processingTypeShortName;
    protected String stageNumberString;
    protected String payloadType;
    protected String fromParty;
    protected String fromComponent;
    protected String interfaceName;
    protected String interfaceNamespace;
    protected String toParty;
    protected String toComponent;
    protected String modelStepId;
    protected String stepName;
    /**
     * The Integer fields and relatesToFirstMpl are boxed, so they can be null, and wrapParams
     * never changes them.
     */
    protected Integer childCount;
    protected String branchId;
    protected String activity;
    protected Integer splitIndex;
    protected Integer multicastIndex;
    /**
     * Unlike splitIndex and multicastIndex, these two indexes are strings, and wrapParams rewrites
     * them like the other texts.
     */
    protected String garravanSplitIndex;
    protected String garravanMulticastIndex;
    protected String iflowTechnicalName;
    protected Boolean relatesToFirstMpl;
    protected String message;
    protected String partner;

    /**
     * Derived from directionName, processingTypeShortName and stageNumberString by wrapParams.
     */
    protected List<Direction> directions;
    /**
     * When a text is given but matches no constant, wrapParams sets processingTypes (like
     * directions) to an empty list and stage to null, replacing anything set in code.
     */
    protected List<ProcessingType> processingTypes;
    protected MessageProcessingStage stage;

    /**
     * Leaves every condition null, so callers must set them through the setters before calling
     * wrapParams.
     */
    protected MessageOrTestRunResultAbstractFilter(String organizationId) {
        super(organizationId);
    }

    protected MessageOrTestRunResultAbstractFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String directionName,
        String orderNumber,
        String processingTypeShortName,
        String stageNumberString,
        String payloadType,
        String fromParty,
        String fromComponent,
        String interfaceName,
        String interfaceNamespace,
        String toParty,
        String toComponent,
        String modelStepId,
        String stepName,
        Integer childCount,
        String branchId,
        String activity,
        Integer splitIndex,
        Integer multicastIndex,
        String garravanSplitIndex,
        String garravanMulticastIndex,
        String iflowTechnicalName,
        Boolean relatesToFirstMpl,
        String message,
        String partner,
        List<Direction> directions,
        List<ProcessingType> processingTypes,
        MessageProcessingStage stage
    ) {
        // Plain assignment. The typed lists and the stage passed here are replaced by wrapParams
        // whenever the matching text is non-blank.
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.directionName = directionName;
        this.orderNumber = orderNumber;
        this.processingTypeShortName = processingTypeShortName;
        this.stageNumberString = stageNumberString;
        this.payloadType = payloadType;
        this.fromParty = fromParty;
        this.fromComponent = fromComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.toParty = toParty;
        this.toComponent = toComponent;
        this.modelStepId = modelStepId;
        this.stepName = stepName;
        this.childCount = childCount;
        this.branchId = branchId;
        this.activity = activity;
        this.splitIndex = splitIndex;
        this.multicastIndex = multicastIndex;
        this.garravanSplitIndex = garravanSplitIndex;
        this.garravanMulticastIndex = garravanMulticastIndex;
        this.iflowTechnicalName = iflowTechnicalName;
        this.relatesToFirstMpl = relatesToFirstMpl;
        this.message = message;
        this.partner = partner;
        this.directions = directions;
        this.processingTypes = processingTypes;
        this.stage = stage;
    }

    /**
     * The typed direction, processing type and stage come from their texts only when a text is
     * given; otherwise the values set in code stay. Other texts become LIKE patterns; numbers and
     * the flag are used as given.
     */
    @Override
    public void wrapParams() {
        // isNotBlank is false for null, empty and whitespace-only text, so such input leaves
        // directions as it is.
        if (StringUtils.isNotBlank(directionName)) {
            String partOfName = directionName.trim();
            // Matches substrings of the enum constant name, ignoring case. A trimmed text x keeps
            // every Direction whose name contains x or X, so one text can select several
            // directions.
            directions = Arrays.stream(Direction.values())
                .filter(direction -> StringUtils.containsIgnoreCase(direction.name(), partOfName))
                .collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(processingTypeShortName)) {
            String partOfShortName = processingTypeShortName.trim();
            // Uses the same match against getShortName instead of the constant name, and rebuilds
            // the list from all constants on every call.
            processingTypes = Arrays.stream(ProcessingType.values())
                .filter(processingType -> StringUtils.containsIgnoreCase(processingType.getShortName(), partOfShortName))
                .collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(stageNumberString)) {
            String stageNumber = stageNumberString.trim();
            // Compares the trimmed text exactly with the printed stage number, and the first match
            // wins. For example, " 3 " finds the stage whose number prints as 3, but "03" finds
            // none and sets stage to null.
            stage = Arrays.stream(MessageProcessingStage.values())
                .filter(messageProcessingStage -> Objects.equals(String.valueOf(messageProcessingStage.getStageNumber()), stageNumber))
                .findFirst()
                .orElse(null);
        }
        // Each result is written back over its own field, so after wrapParams the getters return
        // the rewritten texts instead of the caller's input.
        orderNumber = wrapParamForLikeStatementIfNeedsWithIgnoringNull(orderNumber);
        payloadType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(payloadType);
        fromParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(fromParty);
        fromComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(fromComponent);
        interfaceName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceNamespace);
        toParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(toParty);
        toComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(toComponent);
        modelStepId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(modelStepId);
        stepName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(stepName);
        branchId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(branchId);
        activity = wrapParamForLikeStatementIfNeedsWithIgnoringNull(activity);
        garravanSplitIndex = wrapParamForLikeStatementIfNeedsWithIgnoringNull(garravanSplitIndex);
        garravanMulticastIndex = wrapParamForLikeStatementIfNeedsWithIgnoringNull(garravanMulticastIndex);
        iflowTechnicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(iflowTechnicalName);
        message = wrapParamForLikeStatementIfNeedsWithIgnoringNull(message);
        partner = wrapParamForLikeStatementIfNeedsWithIgnoringNull(partner);
    }
}
