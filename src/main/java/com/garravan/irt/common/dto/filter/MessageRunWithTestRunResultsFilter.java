/*
 * Filter for listing message runs together with their test run results, adding message-run and
 * test-run-result criteria to the common filter it inherits. wrapParams normalises the added text
 * criteria: ids and the error message go through the inherited LIKE wrapping, and status names are
 * trimmed, with the message-run and result ones turned into enum lists. reorderSortEntities
 * rebuilds the inherited sortEntities list so message-run columns sort first and adds default
 * MESSAGE_GROUP_ID and RECEIVING_DATE orderings when the caller gave none. Status lists passed to
 * a constructor are replaced once wrapParams runs.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.util.Arrays.asList;
import static java.util.Objects.nonNull;

@ToString(callSuper = true)
public class MessageRunWithTestRunResultsFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * reorderSortEntities checks sort columns only against this list; a column not named here
     * lands in the second group, whether it is common or test-run-result specific.
     */
    private static final List<String> MESSAGE_RUN_SPECIFIC_COLUMN_NAMES = asList(
        "MESSAGE_GROUP_ID",
        "MESSAGE_RUN_STATUS",
        "SENDING_DATE",
        "ERROR_MESSAGE"
    );

    /**
     * Only feeds POSSIBLE_COLUMN_NAMES; reorderSortEntities never consults it.
     */
    private static final List<String> TEST_RUN_RESULT_SPECIFIC_COLUMN_NAMES = asList(
        "RUN_STATUS",
        "RESULT_STATUS",
        "DURATION",
        "RECEIVING_DATE"
    );

    /**
     * The anonymous ArrayList subclass fills itself in this order: common columns, then
     * message-run, then test-run-result. The superclass's static list is already set because a
     * superclass is initialised before its subclass. getPossibleColumnNames hands out this same
     * instance to every caller.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<String>() {{
        addAll(COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);
        addAll(MESSAGE_RUN_SPECIFIC_COLUMN_NAMES);
        addAll(TEST_RUN_RESULT_SPECIFIC_COLUMN_NAMES);
    }};

    @Getter
    @Setter
    private String testRunId;

    @Getter
    @Setter
    private String messageGroupId;

    /**
     * Set only by the full constructor and left unchanged by wrapParams, unlike messageGroupId.
     */
    @Getter
    @Setter
    private String groupId;

    @Getter
    @Setter
    private String messageRunStatusName;

    @Getter
    @Setter
    private String errorMessage;

    @Getter
    @Setter
    private String runStatusName;

    @Getter
    @Setter
    private String resultStatusName;

    /**
     * Recomputed from messageRunStatusName by wrapParams.
     */
    @Getter
    @Setter
    private List<MessageRunStatus> messageRunStatuses;

    @Getter
    @Setter
    private List<TestRunResultStatus> resultStatuses;

    /**
     * Every field specific to this class stays null.
     */
    public MessageRunWithTestRunResultsFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * groupId stays null here; only the full constructor sets it.
     */
    public MessageRunWithTestRunResultsFilter(String organizationId, String testRunId, String messageGroupId, String messageRunStatusName, String errorMessage,
                                              String runStatusName, String resultStatusName, List<MessageRunStatus> messageRunStatuses, List<TestRunResultStatus> resultStatuses
    ) {
        super(organizationId);
        this.testRunId = testRunId;
        this.messageGroupId = messageGroupId;
        this.messageRunStatusName = messageRunStatusName;
        this.errorMessage = errorMessage;
        this.runStatusName = runStatusName;
        this.resultStatusName = resultStatusName;
        this.messageRunStatuses = messageRunStatuses;
        this.resultStatuses = resultStatuses;
    }

    public MessageRunWithTestRunResultsFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects, String directionName,
                                              String orderNumber, String processingTypeShortName, String stageNumberString, String payloadType,
                                              String fromParty, String fromComponent, String interfaceName, String interfaceNamespace, String toParty, String toComponent,
                                              String modelStepId, String stepName, Integer childCount, String branchId, String activity, Integer splitIndex, Integer multicastIndex,
                                              String garravanSplitIndex, String garravanMulticastIndex, String iflowTechnicalName, Boolean relatesToFirstMpl, String message, String partner,
                                              String groupId, List<Direction> directions, List<ProcessingType> processingTypes, MessageProcessingStage stage,
                                              String testRunId, String messageGroupId, String messageRunStatusName, String errorMessage,
                                              String runStatusName, String resultStatusName,
                                              List<MessageRunStatus> messageRunStatuses, List<TestRunResultStatus> resultStatuses
    ) {
        // groupId is not passed up; it is stored by this class below.
        super(organizationId,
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
        this.messageGroupId = messageGroupId;
        this.groupId = groupId;
        this.messageRunStatusName = messageRunStatusName;
        this.errorMessage = errorMessage;
        this.runStatusName = runStatusName;
        this.resultStatusName = resultStatusName;
        this.messageRunStatuses = messageRunStatuses;
        this.resultStatuses = resultStatuses;
    }

    /**
     * Each name is trimmed before it is converted, so the conversion sees the trimmed text; for
     * example " FAIL " is matched as "FAIL". Status names are trimmed rather than LIKE-wrapped.
     * runStatusName is trimmed but no enum list is derived from it.
     */
    @Override
    public void wrapParams() {
        super.wrapParams();
        this.testRunId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.testRunId);
        this.messageGroupId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.messageGroupId);
        this.messageRunStatusName = nonNull(this.messageRunStatusName) ? this.messageRunStatusName.trim() : null;
        // Overwrites any list given to the constructor with the one derived from the name.
        this.messageRunStatuses = MessageRunStatus.convertFromPartOfName(this.messageRunStatusName);
        this.errorMessage = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.errorMessage);
        this.runStatusName = nonNull(this.runStatusName) ? this.runStatusName.trim() : null;
        this.resultStatusName = nonNull(this.resultStatusName) ? this.resultStatusName.trim() : null;
        this.resultStatuses = TestRunResultStatus.convertFromPartOfName(this.resultStatusName);
    }

    /**
     * sortEntities must be non-null, since the loop iterates it directly. Example: [DURATION ASC,
     * SENDING_DATE DESC] becomes [SENDING_DATE DESC, MESSAGE_GROUP_ID DESC, RECEIVING_DATE ASC,
     * DURATION ASC]. Within each group the caller's relative order is kept.
     */
    public void reorderSortEntities() {
        List<SortEntity> messageRunSpecificSortEntities = new ArrayList<>();
        List<SortEntity> testRunResultSpecificSortEntities = new ArrayList<>();
        boolean hasMessageGroupIdSorting = false;
        boolean hasTestRunResultReceivingDateSorting = false;
        for (SortEntity sortEntity : sortEntities) {
            if (MESSAGE_RUN_SPECIFIC_COLUMN_NAMES.contains(sortEntity.getColumnName())) {
                messageRunSpecificSortEntities.add(sortEntity);
                if (sortEntity.getColumnName().equals("MESSAGE_GROUP_ID")) {
                    hasMessageGroupIdSorting = true;
                }
            } else {
                // Any column outside the message-run list ends up here, including common columns.
                testRunResultSpecificSortEntities.add(sortEntity);
                if (sortEntity.getColumnName().equals("RECEIVING_DATE")) {
                    hasTestRunResultReceivingDateSorting = true;
                }
            }
        }

        if (!hasMessageGroupIdSorting) {
            messageRunSpecificSortEntities.add(new SortEntity("MESSAGE_GROUP_ID", SortEntity.SortDirection.DESC));
        }
        if (!hasTestRunResultReceivingDateSorting) {
            // The default receiving-date sort joins the message-run group, so it comes before
            // every caller-supplied test-run-result sort. A caller's own RECEIVING_DATE entry
            // stays in the second group at its original position.
            messageRunSpecificSortEntities.add(new SortEntity("RECEIVING_DATE", SortEntity.SortDirection.ASC));
        }
        // A fresh list is assigned, so the list object the caller supplied is only read, never
        // modified.
        sortEntities = new ArrayList<>();
        sortEntities.addAll(messageRunSpecificSortEntities);
        sortEntities.addAll(testRunResultSpecificSortEntities);
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
