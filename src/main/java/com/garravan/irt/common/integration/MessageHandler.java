/*
 * Abstract base for handlers of received test messages: subclasses implement handleMessage and
 * getLogger, and use the protected helpers to do the work. The helpers find the stored test run
 * result that matches a received message, or build an UNEXPECTED one. They build compressed
 * payload blob entries and save messages and results, each write followed by an audit entry saved
 * in the same transaction. Finally they pass a result id to a Camel comparison route. An
 * unexpected result is built by createUnexpectedTestRunResult, inserted by
 * insertOrUpdateTestRunResult, and then skipped by sendTestRunResultToComparisonRoute.
 */
package com.garravan.irt.common.integration;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

/**
 * <p>
 * Base message handler
 *
 */
@Slf4j
@AllArgsConstructor
public abstract class MessageHandler<T extends ReceivedMessage> {

    /**
     * All eight dependencies are set by the generated all-args constructor in the order they are
     * declared here, so reordering or adding fields changes the constructor that subclasses call.
     */
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final MessageDao messageDao;
    protected final TestRunResultDao testRunResultDao;
    protected final MessageRunDao messageRunDao;
    protected final MessageDataService messageDataService;
    protected final EncodingDeterminationService encodingDeterminationService;
    protected final AuditService auditService;
    /**
     * Used only to push result ids into the comparison route.
     */
    protected final ProducerTemplate producerTemplate;

    /**
     * receiverHash is the value that, together with test run id, inbound message id, order number
     * and stage, identifies a single result in the helpers below.
     */
    public abstract HandleMessageResult handleMessage(T receivedMessage, String receiverHash);

    /**
     * Helpers log through this, so their errors appear under the subclass's logger rather than
     * this class's own one.
     */
    public abstract Logger getLogger();

    /**
     * Returns the single matching result, or null. Both "none found" and "several found" only log
     * an error and return null, so callers cannot tell the two apart: two matches give null,
     * exactly as zero matches do.
     */
    protected TestRunResult defineTestRunResult(ReceivedMessage receivedMessage, String receiverHash, String orderNumber, TestRunResultSearchCriteria testRunResultSearchCriteria) {
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        TestRunResult testRunResult = null;

        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            getLogger().error(
                    "Testing result\n{}\nwas received, but testing result entity with  testRunId: {}, inboundMessageId: {}, " +
                            "receiverHash: {}, orderNum: {} and stage: {}  wasn't found.",
                    receivedMessage, receivedMessage.getTestRunId(), receivedMessage.getInboundMessageId(), receiverHash, orderNumber,
                    receivedMessage.getStage().name()
            );
        } else if (foundTestRunResults.size() > 1) {
            // The text is formatted up front because it ends with the whole list of conflicting
            // results.
            String errorMsg = String.format(
                    "Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, " +
                            "receiverHash: %s, orderNumber: %s and stage: %s  were found:\n%s.",
                    receivedMessage, receivedMessage.getTestRunId(), receivedMessage.getInboundMessageId(), receiverHash, orderNumber,
                    receivedMessage.getStage().name(), foundTestRunResults
            );
            getLogger().error(errorMsg);
        } else {
            testRunResult = foundTestRunResults.get(0);
        }
        return testRunResult;
    }

    /**
     * The additional data is serialized before the message data service and the insert receive the
     * message. The CREATED audit entry is attributed to "SYSTEM" and saved in the same transaction
     * as the insert.
     */
    protected void updateDataInDB(Message message) {
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.insert(message);

        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CREATED, "Message was created", message.getOrganizationId()
        );
        AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
        auditService.saveInTheSameTransaction(messageAuditEntry);
    }

    /**
     * Builds a result that is not yet saved. Its identifiers come from the received message; the
     * test run supplies only the confidentiality flag. Saving is left to
     * insertOrUpdateTestRunResult, whose UNEXPECTED branch inserts it.
     */
    protected TestRunResult createUnexpectedTestRunResult(
            ReceivedMessage receivedMessage, String organizationId, Message.AdditionalData receivedTestingResultAdditionalData,
            TestRun testRun, String receiverHash, String orderNumber
    ) {
        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(receivedMessage.getTestRunId());
        testRunResult.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResult.setGroupId(receivedMessage.getGroupId());
        testRunResult.setReceiverHash(receiverHash);
        testRunResult.setOrderNumber(orderNumber);
        testRunResult.setStage(receivedMessage.getStage());
        testRunResult.setResultStatus(TestRunResultStatus.UNEXPECTED);
        testRunResult.setHasConfidentialData(testRun.isHasConfidentialData());
        testRunResult.setDeserializedAdditionalData(receivedTestingResultAdditionalData);
        return testRunResult;
    }

    /**
     * Links every message run that shares the result's test run id and inbound message id. If none
     * is found, nothing is linked and no error is raised. The result's id is used, so this must
     * run after the insert.
     */
    protected void addLinkBetweenUnexpectedTestRunResultAndMessageRun(TestRunResult unexpectedTestRunResult, String organizationId) {
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(unexpectedTestRunResult.getTestRunId()));
        messageRunSearchCriteria.setInboundMessageIds(Collections.singletonList(unexpectedTestRunResult.getInboundMessageId()));

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false);
        for (MessageRun messageRun : messageRuns) {
            messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRun.getId(), unexpectedTestRunResult.getId());
        }
    }

    /**
     * True only for exactly one outbound message; zero or two or more give false.
     */
    protected boolean checkIfGroupHasOnlyOneOutboundMessage(String inboundMessageId) {
        int countOfOutboundMessagesInTheGroup = messageDao.selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
        return countOfOutboundMessagesInTheGroup == 1;
    }

    /**
     * A missing result (null) is never skipped. A result whose status is anything other than
     * NOT_RECEIVED, for example UNEXPECTED, is skipped.
     */
    protected boolean isSkipRepeatedTestRunResult(TestRunResult testRunResult) {
        return testRunResult != null && !TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus());
    }

    /**
     * The hash and the file type are both taken from the raw payload, so they are set before
     * compress. A null payload gives a null hash.
     */
    protected BlobStoreEntry createPayloadEntryForMessage(Message message, byte[] payload, String organizationId) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData()
                .setPayloadHash(payload != null ? IrtUtils.getHashFromPayload(payload) : null);
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Unlike createPayloadEntryForMessage, the caller supplies the file type and says whether the
     * bytes are already compressed. The encoding is then worked out from the decompressed payload
     * together with the test run's partner and message.
     */
    protected BlobStoreEntry createPayloadEntryForTestRunResult(
            TestRun testRun, TestRunResult testRunResult, byte[] payload, FileType messageType, boolean isAlreadyCompressed,
            String organizationId
    ) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        // Set before the encoding lookup below, which reads getDecompressedPayload.
        payloadEntry.setCompressed(isAlreadyCompressed);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        // The hash covers the payload exactly as passed, so for input that is already compressed
        // it is a hash of the compressed bytes.
        payloadEntry.getDeserializedAdditionalData()
                .setPayloadHash(payload != null ? IrtUtils.getHashFromPayload(payload) : null);
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(testRunResult.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(messageType);
        payloadEntry.getDeserializedAdditionalData()
                .setEncoding(
                        encodingDeterminationService.determineEncoding(
                                messageType, testRun.getPartner(), testRun.getMessage(),
                                organizationId, payloadEntry.getDecompressedPayload()
                        )
                );
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * An UNEXPECTED status leads to an insert, links to message runs and a CREATED audit entry;
     * any other status leads to an update and a CHANGED audit entry. A null status throws a
     * NullPointerException at the equals call.
     */
    protected void insertOrUpdateTestRunResult(String organizationId, TestRunResult testRunResult) {
        AuditEntry testRunResultAuditEntry;
        if (testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED)) {
            messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
            testRunResultDao.insert(testRunResult);
            // Runs after the insert because linking uses the result's id.
            addLinkBetweenUnexpectedTestRunResultAndMessageRun(testRunResult, organizationId);
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                    "SYSTEM", EventName.CREATED, "Test Run Result was created. Result Status: " + testRunResult.getResultStatus(), organizationId
            );
        } else {
            messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
            testRunResultDao.update(testRunResult);
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                    "SYSTEM", EventName.CHANGED, "Test Run Result was changed. Result Status: " + testRunResult.getResultStatus(), organizationId
            );
        }
        // Saved in the same transaction as the result write above, so both are stored together or
        // not at all.
        AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
        auditService.saveInTheSameTransaction(testRunResultAuditEntry);
    }

    /**
     * Returns at once for UNEXPECTED results. Other results send only their id as the body, with
     * organization id, test run id and a flag header, to a direct: endpoint, so the route runs in
     * the caller's thread.
     */
    protected void sendTestRunResultToComparisonRoute(TestRunResult testRunResult) {
        // unexpected test run result doesn't need to be sent
        if (testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED)) {
            return;
        }
        Map<String, Object> headers = new HashMap<>();
        headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", true);
        headers.put("organizationId", testRunResult.getOrganizationId());
        headers.put("testRunId", testRunResult.getTestRunId());
        producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", testRunResult.getId(), headers);
    }


}
