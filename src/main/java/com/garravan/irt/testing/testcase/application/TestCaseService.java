/*
 * Changes a test case from the testing side, and deletes test cases. Taking over results first
 * checks the request and loads the test run within the organization. It then checks that every
 * chosen result belongs to that run and was received. Each received payload is copied into a new
 * blob entry, and either the matching expected message is pointed at the copy or a new outbound
 * message is inserted. One audit entry is then written for the whole change. Deletion works from
 * the outside in: test runs first, then messages, their payload blobs and finally the test cases,
 * all within one transaction.
 */
package com.garravan.irt.testing.testcase.application;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.request.UpdateTestCaseRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.TestRunService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes of test cases made from the testing side: the expected messages taken over from the
 * results of a test run, and the deletion of test cases with all that belongs to them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseService {

    private final TestCaseDao testCaseDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Called with a newly built expected message before that message is inserted.
     */
    private final MessageDataService messageDataService;
    private final TestRunService testRunService;
    private final AuditService auditService;

    /**
     * The received payloads of the chosen results of a test run become the expected messages of its
     * test case: a result with an expected message replaces that message's payload, an unexpected
     * one is added to the test case as a new outbound message of its group. Results without a
     * payload (not received) are refused.
     */
    @Transactional
    public void updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId, String currentUserName) {
        log.debug("#updateTestCaseBasedOnTestRunResults: {}, {}", updateTestCaseRequest, organizationId);
        // With an empty selection nothing would change, yet an audit entry would still be written,
        // so the request is refused.
        if (CollectionUtils.isEmpty(updateTestCaseRequest.getTestRunResultIds())) {
            throw new ApplicationException("Test run results to take over must be not empty");
        }
        // The run is loaded within the organization; its id, not the id from the request, is used
        // for the result search.
        TestRun testRun = testRunService.getByIdAndOrganizationId(updateTestCaseRequest.getTestRunId(), organizationId);
        // Fails unless every requested result belongs to this run and was received; nothing is
        // changed before this check passes.
        List<TestRunResult> testRunResults = searchTestRunResults(testRun.getId(), updateTestCaseRequest.getTestRunResultIds(), organizationId);

        for (TestRunResult testRunResult : testRunResults) {
            // The payload is copied rather than shared, so the expected message and the result
            // each keep a blob of their own.
            BlobStoreEntry payloadEntry = copyPayload(testRunResult, organizationId);
            // A result whose expected message id is set but no longer found is treated like an
            // unexpected result and added as a new message.
            Message expectedMessage = testRunResult.getExpectedMessageId() != null
                ? messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), organizationId) : null;
            if (expectedMessage != null) {
                // The old payload id is kept so its blob can be removed once the message points at
                // the copy.
                String oldPayloadId = expectedMessage.getPayloadId();
                expectedMessage.setPayloadId(payloadEntry.getId());
                // The message type is taken over from the result together with the payload.
                expectedMessage.setMessageType(testRunResult.getMessageType());
                messageDao.update(expectedMessage);
                // A message that had no payload leaves no old blob to delete.
                if (oldPayloadId != null) {
                    blobStoreEntryDao.deleteByIds(Collections.singletonList(oldPayloadId), false);
                }
            } else {
                // The new outbound message keeps the result's group and order number, which places
                // it among the expected messages of that group.
                Message newExpectedMessage = createOutboundMessage(testRun.getTestCaseId(), testRunResult, payloadEntry, currentUserName);
                messageDataService.insertOrUpdateByMessageAdditionalData(newExpectedMessage);
                messageDao.insert(newExpectedMessage);
            }
        }

        // One audit entry covers all taken-over results and is linked to the test run.
        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName, EventName.CHANGED, "Test Case was changed: expected messages were taken from test run results", organizationId
        );
        AuditService.addTestRunLinkToAuditEntry(auditEntry, testRun);
        auditService.saveInTheSameTransaction(auditEntry);
    }

    /**
     * Deletes the test cases of the organization with their test runs (and their results and
     * reports), their messages and payloads and their links to test objects.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        // Null or empty ids return without any query, unlike the suite-run delete, which throws.
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return;
        }
        // Test runs go first, before the messages and test cases they refer to.
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        // The messages of all the test cases are found in one search, so their ids and payload ids
        // can be collected together.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        // Payload ids are collected before the messages are deleted; messages without a payload
        // are dropped from this list.
        List<String> payloadIds = new ArrayList<>(Utils.getValuesList(messages, Message::getPayloadId));
        payloadIds.removeIf(Objects::isNull);
        messageDao.deleteByIds(Utils.getValuesList(messages, AbstractEntity::getId), false);
        // Blobs are removed after the messages that point to them, and the test cases last of all.
        blobStoreEntryDao.deleteByIds(payloadIds, false);
        testCaseDao.deleteByIds(testCaseIds, false);
    }

    /**
     * The results of the test run with the given ids; each must hold a received payload.
     */
    public List<TestRunResult> searchTestRunResults(String testRunId, List<String> testRunResultIds, String organizationId) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // A size mismatch means some ids are not results of this run in this organization; e.g. 3
        // ids with only 2 found fail.
        if (testRunResults.size() != testRunResultIds.size()) {
            throw new ApplicationException(String.format("Not all of the test run results %s belong to test run %s", testRunResultIds, testRunId));
        }
        for (TestRunResult testRunResult : testRunResults) {
            // Either a missing payload or the NOT_RECEIVED status counts as not received, so only
            // a payload that actually arrived is taken over.
            if (testRunResult.getPayloadId() == null || TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
                throw new ApplicationException(String.format("Test run result %s has not been received", testRunResult.getId()));
            }
        }
        return testRunResults;
    }

    /**
     * A new message payload entry holding the payload of the result.
     */
    public BlobStoreEntry copyPayload(TestRunResult testRunResult, String organizationId) {
        // The payload id is set whenever the result came through searchTestRunResults.
        return copyPayload(testRunResult.getPayloadId(), organizationId);
    }

    public BlobStoreEntry copyPayload(String payloadId, String organizationId) {
        // The lookup is scoped to the organization, so a payload of another organization reads as
        // missing.
        BlobStoreEntry source = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        if (source == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        // The copy always has the MESSAGE_PAYLOAD type and a fresh creation date; payload,
        // compression flag, encoding and additional data are carried over, so a compressed source
        // stays compressed. Callers read the id of the returned entry after the insert.
        BlobStoreEntry copy = new BlobStoreEntry();
        copy.setOrganizationId(organizationId);
        copy.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        copy.setCreationDate(new Date());
        copy.setPayload(source.getPayload());
        copy.setCompressed(source.isCompressed());
        copy.setEncoding(source.getEncoding());
        copy.setAdditionalData(source.getAdditionalData());
        blobStoreEntryDao.insert(copy);
        return copy;
    }

    /**
     * An outbound (expected) message of the test case made of a received result, in the result's
     * message group.
     */
    public Message createOutboundMessage(String testCaseId, TestRunResult testRunResult, BlobStoreEntry payloadEntry, String currentUserName) {
        Message message = new Message();
        // The organization comes from the result, so the message belongs to the same organization
        // as the result.
        message.setOrganizationId(testRunResult.getOrganizationId());
        message.setTestCaseId(testCaseId);
        message.setGroupId(testRunResult.getGroupId());
        message.setOrderNumber(testRunResult.getOrderNumber());
        // Always OUTBOUND, which is the direction this service gives expected messages.
        message.setDirection(Direction.OUTBOUND);
        message.setStage(testRunResult.getStage());
        message.setProcessingType(testRunResult.getProcessingType());
        message.setMessageType(testRunResult.getMessageType());
        message.setExternalId(testRunResult.getExternalId());
        message.setHasConfidentialData(testRunResult.isHasConfidentialData());
        message.setMplAttachment(testRunResult.isMplAttachment());
        // Creation date and creator are the current time and the current user, not values taken
        // from the result.
        message.setCreationDate(new Date());
        message.setCreatedBy(currentUserName);
        // The message points at the copied payload, never at the result's own blob.
        message.setPayloadId(payloadEntry.getId());
        message.setAdditionalData(testRunResult.getAdditionalData());
        return message;
    }
}
