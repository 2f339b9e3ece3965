/*
 * Extends the shared message-or-test-run-result criteria with fields for the results of one test
 * run, and adds matching on result status. wrapParams first lets the parent normalize its own
 * fields, then trims resultStatusName and converts it into resultStatuses. The column list offered
 * to callers is the parent's common names followed by five names specific to results.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestRunResultFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * Double-brace initialization creates an anonymous ArrayList subclass, filled once when the
     * class loads. The common names are added first, so the five result-specific names always come
     * last.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<String>() {{
        addAll(MessageOrTestRunResultAbstractFilter.COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);
        add("GROUP_ID");
        add("RUN_STATUS");
        add("RESULT_STATUS");
        add("DURATION");
        add("RECEIVING_DATE");
    }};

    /**
     * None of these three strings is changed by wrapParams. Only resultStatusName is trimmed.
     */
    private String testRunId;
    private String resultStatusName;
    private String groupId;
    private List<TestRunResultStatus> resultStatuses;

    public TestRunResultFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * groupId is kept in this class rather than handed to the parent constructor. Any
     * resultStatuses given here are replaced as soon as wrapParams runs.
     */
    public TestRunResultFilter(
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
        String groupId,
        List<Direction> directions,
        List<ProcessingType> processingTypes,
        MessageProcessingStage stage,
        String testRunId,
        String resultStatusName,
        List<TestRunResultStatus> resultStatuses
    ) {
        super(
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
            directions,
            processingTypes,
            stage
        );
        this.testRunId = testRunId;
        this.resultStatusName = resultStatusName;
        this.groupId = groupId;
        this.resultStatuses = resultStatuses;
    }

    @Override
    public void wrapParams() {
        // The parent normalizes its own fields here; the lines below touch only this class's
        // status fields.
        super.wrapParams();

        // Only trimmed: unlike testCaseTypeString in TestRunFilter, the name is not passed through
        // a wrapping helper. For example, "  abc " becomes "abc", and a null name stays null.
        this.resultStatusName = Objects.nonNull(resultStatusName) ? resultStatusName.trim() : null;
        // Replaces whatever list was set before with the statuses matched from the trimmed name.
        this.resultStatuses = TestRunResultStatus.convertFromPartOfName(resultStatusName);
    }

    /**
     * Returns the shared static list itself, which is mutable, not a copy.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
