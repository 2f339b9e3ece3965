/*
 * Filters the recorded messages of a test case. It adds a group id and a test case id to the
 * message and test run result conditions of its parent class, and it extends the parent's sortable
 * columns with GROUP_ID. wrapParams runs the parent's normalization first and then wraps the group
 * id.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filter of the recorded messages of a test case.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * A copy of the parent's common column list, so that adding GROUP_ID in the static block
     * leaves that shared list unchanged for the other subclasses.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<>(COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);

    static {
        POSSIBLE_COLUMN_NAMES.add("GROUP_ID");
    }

    private String groupId;
    private String testCaseId;

    public MessageFilter(String organizationId) {
        super(organizationId);
    }

    public MessageFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String groupId,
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
        MessageProcessingStage stage,
        String testCaseId
    ) {
        // Passes every shared condition on to the parent in its order and keeps only the group id
        // and the test case id here.
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects, directionName, orderNumber, processingTypeShortName,
            stageNumberString, payloadType, fromParty, fromComponent, interfaceName, interfaceNamespace, toParty, toComponent, modelStepId,
            stepName, childCount, branchId, activity, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, iflowTechnicalName,
            relatesToFirstMpl, message, partner, directions, processingTypes, stage);
        this.groupId = groupId;
        this.testCaseId = testCaseId;
    }

    @Override
    public void wrapParams() {
        // The parent's normalization runs first, so these fields are normalized the same way as in
        // the other subclasses of the parent.
        super.wrapParams();
        // Uses the variant that keeps empty texts, so a blank group id becomes "%%" instead of
        // null, while null stays null.
        this.groupId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.groupId);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
