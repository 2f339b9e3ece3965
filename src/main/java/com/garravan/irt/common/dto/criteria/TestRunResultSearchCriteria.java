/*
 * Holds filters for searching test run results. These are lists of run, result and
 * expected-message ids, single message, group, receiver, order, payload and external identifiers,
 * and the processing stage, processing type, message file type and result status. The organization
 * id goes to the parent constructor. Instances are built with either constructor, or by copying
 * another instance field by field through its setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestRunResultSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;

    private String inboundMessageId;

    private String groupId;

    private List<String> expectedMessageIds;

    private String receiverHash;

    private String orderNumber;

    private MessageProcessingStage stage;

    private ProcessingType processingType;

    private FileType messageType;

    private TestRunResultStatus resultStatus;

    private String remotePayloadId;

    private String externalId;

    private String externalMessageId;

    private List<String> testRunResultIds;

    /**
     * Only the organization id is set here; every other filter starts null and is filled through
     * the Lombok setters, which the copy method below relies on.
     */
    public TestRunResultSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Takes every filter by position; many neighbouring parameters share the type String, so
     * swapping two of them still compiles and sets the wrong filter.
     */
    public TestRunResultSearchCriteria(
            String organizationId,
            List<String> testRunIds,
            String inboundMessageId,
            String groupId,
            List<String> expectedMessageIds,
            String receiverHash,
            String orderNumber,
            MessageProcessingStage stage,
            ProcessingType processingType,
            FileType messageType,
            TestRunResultStatus resultStatus,
            String remotePayloadId,
            String externalId,
            String externalMessageId,
            List<String> testRunResultIds
    ) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.inboundMessageId = inboundMessageId;
        this.groupId = groupId;
        this.expectedMessageIds = expectedMessageIds;
        this.receiverHash = receiverHash;
        this.orderNumber = orderNumber;
        this.stage = stage;
        this.processingType = processingType;
        this.messageType = messageType;
        this.resultStatus = resultStatus;
        this.remotePayloadId = remotePayloadId;
        this.externalId = externalId;
        this.externalMessageId = externalMessageId;
        this.testRunResultIds = testRunResultIds;
    }

    /**
     * Builds the copy from the organization-id constructor and then assigns each filter with its
     * setter, so any field added to this class needs its own line here or the copy leaves it null.
     */
    public static TestRunResultSearchCriteria copyTestRunResultSearchCriteria(
            TestRunResultSearchCriteria oldTestRunResultSearchCriteria
    ) {
        TestRunResultSearchCriteria newTestRunResultSearchCriteria = new TestRunResultSearchCriteria(
                oldTestRunResultSearchCriteria.getOrganizationId()
        );
        // Lombok getters and setters hand the list over by reference, so the copy and the original
        // share the testRunIds, testRunResultIds and expectedMessageIds lists, and a change made
        // to one of these lists is seen through both objects.
        newTestRunResultSearchCriteria.setTestRunIds(oldTestRunResultSearchCriteria.getTestRunIds());
        newTestRunResultSearchCriteria.setInboundMessageId(oldTestRunResultSearchCriteria.getInboundMessageId());
        newTestRunResultSearchCriteria.setGroupId(oldTestRunResultSearchCriteria.getGroupId());
        newTestRunResultSearchCriteria.setExternalMessageId(oldTestRunResultSearchCriteria.getExternalMessageId());
        newTestRunResultSearchCriteria.setReceiverHash(oldTestRunResultSearchCriteria.getReceiverHash());
        newTestRunResultSearchCriteria.setOrderNumber(oldTestRunResultSearchCriteria.getOrderNumber());
        newTestRunResultSearchCriteria.setStage(oldTestRunResultSearchCriteria.getStage());
        newTestRunResultSearchCriteria.setProcessingType(oldTestRunResultSearchCriteria.getProcessingType());
        newTestRunResultSearchCriteria.setMessageType(oldTestRunResultSearchCriteria.getMessageType());
        newTestRunResultSearchCriteria.setResultStatus(oldTestRunResultSearchCriteria.getResultStatus());
        newTestRunResultSearchCriteria.setRemotePayloadId(oldTestRunResultSearchCriteria.getRemotePayloadId());
        newTestRunResultSearchCriteria.setExternalId(oldTestRunResultSearchCriteria.getExternalId());
        newTestRunResultSearchCriteria.setExternalMessageId(oldTestRunResultSearchCriteria.getExternalMessageId());
        newTestRunResultSearchCriteria.setTestRunResultIds(oldTestRunResultSearchCriteria.getTestRunResultIds());
        newTestRunResultSearchCriteria.setExpectedMessageIds(oldTestRunResultSearchCriteria.getExpectedMessageIds());
        return newTestRunResultSearchCriteria;
    }
}
