/*
 * Moves recorded temporary messages into the test run results they belong to, for each active
 * organization, inside one transaction. distributeTempMessages walks the organizations, and
 * distributeMessagesForOrganization splits each organization's temp messages into groups of one
 * inbound message plus outbound messages. For each group, the test run is reached through the
 * inbound message's recording request and order numbers are recalculated. Each message is then
 * matched to a NOT_RECEIVED test run result, which is filled in; if no match is found, an
 * UNEXPECTED result is created. Groups lacking an inbound message, or holding only an inbound
 * message without a payload, are not matched but deleted once older than three days. All changes
 * of an organization are gathered into two shared audit entries that are saved at the end of its
 * pass.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class TempMessagesService {

    /**
     * Age limit for messages of groups that are not distributed; deleteExpiredMessages removes a
     * message once its creation date plus this many days lies in the past.
     */
    private static final int MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS = 3;

    private final OrganizationDao organizationDao;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDataDao messageDataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * The four batch mappers are the Qualifier-selected beans used for direct reads, inserts and
     * updates, while every call this class makes to the message, message data, blob entry and test
     * run result DAOs passes true as its batch-mode flag.
     */
    private final MessageMapper batchMessageMapper;
    private final RecordingRequestMapper batchRecordingRequestMapper;
    private final TestRunMapper batchTestRunMapper;
    private final TestRunResultMapper batchTestRunResultMapper;
    private final AuditService auditService;
    private final MessageDataService messageDataService;
    private final IntegrationObjectService integrationObjectService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    /**
     * Read from irt.testing.use-only-alphanumeric-order-numbers, false when unset, and only handed
     * on to OrderNumberHelper.calculateOrderNumber.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public TempMessagesService(OrganizationDao organizationDao,
                               MessageDao messageDao,
                               TestRunResultDao testRunResultDao,
                               MessageDataDao messageDataDao,
                               BlobStoreEntryDao blobStoreEntryDao,
                               @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
                               @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper,
                               @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
                               @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper,
                               AuditService auditService,
                               MessageDataService messageDataService,
                               IntegrationObjectService integrationObjectService,
                               TrackedObjectsUtilsService trackedObjectsUtilsService,
                               @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers) {
        this.organizationDao = organizationDao;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.messageDataDao = messageDataDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.batchMessageMapper = batchMessageMapper;
        this.batchRecordingRequestMapper = batchRecordingRequestMapper;
        this.batchTestRunMapper = batchTestRunMapper;
        this.batchTestRunResultMapper = batchTestRunResultMapper;
        this.auditService = auditService;
        this.messageDataService = messageDataService;
        this.integrationObjectService = integrationObjectService;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    /**
     * Runs the whole pass as one transaction and returns, per organization id, the (test run id,
     * test run result id) pairs of results that were marked received. An organization whose
     * processing throws is logged and left out of the map, so the remaining organizations are
     * still handled and the exception never leaves this method.
     */
    @Transactional
    public Map<String, List<Pair<String, String>>> distributeTempMessages() {
        log.debug("#distributeTempMessages");
        Map<String, List<Pair<String, String>>> organizationIdToReceivedTestRunResultIds = new HashMap<>();
        for (String organizationId : organizationDao.getActiveOrganizationIds(true)) {
            try {
                organizationIdToReceivedTestRunResultIds.put(organizationId, distributeMessagesForOrganization(organizationId));
            } catch (Exception e) {
                log.error("Cannot distribute temp messages for organization {}", organizationId, e);
            }
        }
        return organizationIdToReceivedTestRunResultIds;
    }

    /**
     * Returns the (test run id, test run result id) pairs filled from this organization's temp
     * messages, or an empty list when there are none. Each group runs in its own try block, so a
     * failing group is logged and skipped, and the updates it made before failing are not undone
     * here.
     */
    private List<Pair<String, String>> distributeMessagesForOrganization(String organizationId) {
        // Only used for the message search; the other DAO calls below pass the literal true
        // instead.
        final boolean batchMode = true;

        List<Pair<String, String>> receivedTestRunResultIds = new ArrayList<>();

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTempMessage(true);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // Returning here also skips the audit save, which would have no links to store anyway.
        if (messages.isEmpty()) {
            return receivedTestRunResultIds;
        }

        log.info("Found {} temp messages for organization {}", messages.size(), organizationId);

        // Each map value holds a group's messages as a pair: the left list is read as the inbound
        // messages, of which only the first is used, and the right list as the outbound messages.
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = Message.splitMessagesByGroup(messages);

        // Both entries are shared by every group of this organization;
        // createUnexpectedTestRunResult and updateTestRunResult add one link per result to them,
        // and they are saved once after the loop.
        AuditEntry createdUnexpectedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CREATED, organizationId);
        AuditEntry changedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, organizationId);

        for (Map.Entry<String, MutablePair<List<Message>, List<Message>>> entry : groupIdToMessages.entrySet()) {
            try {

                MutablePair<List<Message>, List<Message>> inboundToOutboundMessages = entry.getValue();
                Message inboundMessage = CollectionUtils.size(inboundToOutboundMessages.getLeft()) > 0 ? inboundToOutboundMessages.getLeft().get(0) : null;
                List<Message> outboundMessages = inboundToOutboundMessages.getRight();
                // A group is distributed only when it has an inbound message and either outbound
                // messages or an inbound payload. Example: an inbound message without payload and
                // with an empty outbound list goes to deleteExpiredMessages, as does a group with
                // outbound messages but no inbound message.
                if (inboundMessage != null && (!CollectionUtils.isEmpty(outboundMessages) || inboundMessage.getPayloadId() != null)) {
                    log.debug("looking for recordingRequestForInboundMessage request for {}", inboundMessage);
                    // The inbound message's recording request leads to the test run, which names
                    // the integration object under test; every outbound message of the group must
                    // carry this same recording request.
                    RecordingRequest recordingRequestForInboundMessage = batchRecordingRequestMapper.getById(inboundMessage.getRecordingRequestId());
                    log.debug("recordingRequestForInboundMessage = {}", recordingRequestForInboundMessage);
                    TestRun testRun = batchTestRunMapper.getById(recordingRequestForInboundMessage.getTestRunId());
                    log.debug("testRun = {}", testRun);
                    IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(testRun.getTestObjectId(), organizationId, true);

                    // Stays empty for platforms other than CPI, so the lookup for each outbound
                    // message returns null and the step filter is not applied.
                    Map<String, TrackedObject> iflowTrackedObjectMap = Collections.emptyMap();
                    if (integrationObject.getPlatform() == Platform.CPI) {
                        // Keyed by iflow technical name, matching the lookup done for each
                        // outbound message below.
                        iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(integrationObject, true);
                    }

                    // Shared by all order number calculations of this group.
                    IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

                    // an inbound message with a payload is matched to a not received test run result, otherwise the test run result is looked up by external id
                    TestRunResult testRunResultForInboundMessage;
                    if (inboundMessage.getPayloadId() != null) {
                        // The order number is recalculated before the lookup, because
                        // findTestRunResultForMessage searches by the message's order number; for
                        // the inbound message the single-outbound flag is always false.
                        calculateOrderNumberAndUpdateMessageIfNecessary(inboundMessage, usedTestConfiguration, false, true);
                        testRunResultForInboundMessage = findTestRunResultForMessage(inboundMessage, recordingRequestForInboundMessage, null, organizationId);
                        log.debug("testRunResultForInboundMessage = {}", testRunResultForInboundMessage);
                        // No open result matched, so the inbound message is stored as an
                        // UNEXPECTED result without group or expected inbound id, and the message
                        // and its data are deleted; the group's outbound messages are left
                        // untouched in this run.
                        if (testRunResultForInboundMessage == null) {
                            log.debug("creating UnexpectedTestRunResult");
                            createUnexpectedTestRunResult(inboundMessage, recordingRequestForInboundMessage, null, null, createdUnexpectedTestRunResultAuditEntry, organizationId);
                            messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), true);
                            messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), true);
                            continue;
                        }

                        String expectedInboundMessageId = testRunResultForInboundMessage.getInboundMessageId();
                        log.debug("expectedInboundMessageId = {}", expectedInboundMessageId);
                        // Since the lookup searches only NOT_RECEIVED results, a payload here
                        // marks a result that already carries data; the inbound message then
                        // becomes an UNEXPECTED result in that result's group, and again the
                        // outbound messages are not processed in this run.
                        if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() != null) {
                            // if the test run result has already been processed, we create a new one (unexpected)
                            log.debug("inbound message hasn't been processed yet but we found test run result which was processed");
                            createUnexpectedTestRunResult(inboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, testRunResultForInboundMessage.getGroupId(), createdUnexpectedTestRunResultAuditEntry, organizationId);
                            messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), true);
                            messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), true);
                            continue;
                        }
                        if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() == null) {
                            log.debug("the correct test run result is found for the inbound message");
                            // Fills the open result from the inbound message and sets its status
                            // to RECEIVED.
                            updateTestRunResult(testRunResultForInboundMessage, inboundMessage, inboundMessage.getPayloadId(), changedTestRunResultAuditEntry);
                            receivedTestRunResultIds.add(new ImmutablePair<>(testRunResultForInboundMessage.getTestRunId(), testRunResultForInboundMessage.getId()));
                            // Clearing the payload id and saving keeps the inbound message without
                            // a payload, so if its group is read again with outbound messages, the
                            // check above sends it to the external id lookup instead of matching
                            // it a second time.
                            inboundMessage.setPayloadId(null);
                            batchMessageMapper.update(inboundMessage);
                        }
                    } else {
                        // An inbound message without payload, such as one cleared above in an
                        // earlier run, is tied to its result through the external id, which
                        // setCommonFieldsToTestRunResult copies from the message onto the result.
                        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                        testRunResultSearchCriteria.setExternalId(inboundMessage.getExternalId());
                        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);
                        // Zero hits or several hits leave the whole group, outbound messages
                        // included, untouched for this run.
                        if (CollectionUtils.isEmpty(testRunResults) || testRunResults.size() > 1) {
                            log.error("Cannot find one testRunResult by external id {}, found test run results: {}", inboundMessage.getExternalId(), testRunResults.size());
                            continue;
                        }
                        testRunResultForInboundMessage = testRunResults.get(0);
                        log.debug("testRunResultForInboundMessage found by external id {}: {}", inboundMessage.getExternalId(), testRunResultForInboundMessage);
                    }

                    // The outbound lookups and any unexpected outbound results use the expected
                    // message id and group id of the inbound message's result.
                    String expectedInboundMessageId = testRunResultForInboundMessage.getExpectedMessageId();
                    String groupId = testRunResultForInboundMessage.getGroupId();

                    Integer countOfOutboundMessagesInTheGroup = messageDao.selectCountOfOutboundMessagesByInboundMessageId(expectedInboundMessageId, true);
                    // Example: a count of 1 sets the flag, which is then passed to each outbound
                    // order number calculation; a count of 2 or more clears it.
                    boolean groupHasOnlyOneOutboundMessage = countOfOutboundMessagesInTheGroup == 1;

                    // each outbound message is matched by receiver hash, order number, stage and expected inbound message id
                    for (Message outboundMessage : outboundMessages) {

                        String modelStepId = outboundMessage.getDeserializedAdditionalData().getModelStepId();
                        String activity = outboundMessage.getDeserializedAdditionalData().getActivity();

                        TrackedObject cpiTrackedObject = iflowTrackedObjectMap.get(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName());
                        // For a CPI iflow, an outbound message whose model step id and activity do
                        // not pass the run's test configuration filter is skipped, but it is still
                        // deleted with the rest of the group after the loop.
                        if (cpiTrackedObject != null && !CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
                                cpiTrackedObject, modelStepId, activity)) {
                            log.debug("Skipping recorded temp message {}, because step {}|{} is ignored.", outboundMessage, modelStepId, activity);
                            continue;
                        }

                        // A mismatch throws, which stops the rest of this group. The exception is
                        // caught and logged per group below, and the other groups go on.
                        if (!recordingRequestForInboundMessage.getId().equals(outboundMessage.getRecordingRequestId())) {
                            throw new ApplicationException(String.format("Recording request ids for messages from the same group should be the same: %s != %s", inboundMessage.getRecordingRequestId(), outboundMessage.getRecordingRequestId()));
                        }

                        // Done before the lookup, since the lookup searches by order number.
                        calculateOrderNumberAndUpdateMessageIfNecessary(outboundMessage, usedTestConfiguration, groupHasOnlyOneOutboundMessage, true);

                        // Unlike the inbound lookup, several hits for an outbound message yield
                        // null, so such a message also becomes an UNEXPECTED result.
                        TestRunResult testRunResultForOutboundMessage = findTestRunResultForMessage(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, organizationId);
                        log.debug("testRunResultForOutboundMessage = {}", testRunResultForOutboundMessage);
                        if (testRunResultForOutboundMessage == null) {
                            createUnexpectedTestRunResult(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, groupId, createdUnexpectedTestRunResultAuditEntry, organizationId);
                            continue;
                        }
                        if (testRunResultForOutboundMessage.getPayloadId() != null) {
                            // if the test run result has already been processed, we create a new one (unexpected)
                            log.debug("outbound message hasn't been processed yet but we found test run result which was processed");
                            createUnexpectedTestRunResult(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, groupId, createdUnexpectedTestRunResultAuditEntry, organizationId);
                            continue;
                        }
                        log.debug("the correct test run result is found for the outbound message");
                        testRunResultForOutboundMessage.setPayloadId(outboundMessage.getPayloadId());
                        updateTestRunResult(testRunResultForOutboundMessage, outboundMessage, outboundMessage.getPayloadId(), changedTestRunResultAuditEntry);
                        receivedTestRunResultIds.add(new ImmutablePair<>(testRunResultForOutboundMessage.getTestRunId(), testRunResultForOutboundMessage.getId()));

                    }
                    // Every outbound message of the group is removed with its message data once
                    // the loop finishes, whether it was matched, turned unexpected or skipped by
                    // the step filter. If the loop throws, these deletions are not reached and the
                    // messages stay for a later run.
                    messageDao.deleteByIds(Utils.getValuesList(outboundMessages, AbstractEntity::getId), true);
                    messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), true);
                } else {
                    deleteExpiredMessages(inboundMessage, outboundMessages, true);
                }
            } catch (Exception e) {
                log.error("Cannot distribute temp messages of group {} for organization {}", entry.getKey(), organizationId, e);
            }
        }
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            // The header follows the link count: one link gives the singular text, two or more the
            // plural. Entries without any link are not saved.
            createdUnexpectedTestRunResultAuditEntry.setMessageHeader(createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1 ? "Unexpected Test Run Results were created" : "Unexpected Test Run Result was created");
            auditEntriesToInsert.add(createdUnexpectedTestRunResultAuditEntry);
        }
        if (CollectionUtils.isNotEmpty(changedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            changedTestRunResultAuditEntry.setMessageHeader(changedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1 ? "Test Run Results were changed" : "Test Run Result was changed");
            auditEntriesToInsert.add(changedTestRunResultAuditEntry);
        }

        // The audit entries are written only after every group was handled, so an exception outside
        // the group loop leaves them unsaved.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);

        return receivedTestRunResultIds;
    }

    /**
     * Deletes those messages of a group whose creation date is more than the persistence period
     * ago, leaving newer ones for later runs. Example: a message created at noon expires once the
     * current time passes noon three days later, because the creation date plus three days must
     * lie before now.
     */
    private void deleteExpiredMessages(Message inboundMessage, List<Message> outboundMessages, boolean batchMode) {
        List<String> messageIdsToDelete = new ArrayList<>();
        List<String> messageDataIdsToDelete = new ArrayList<>();
        // The inbound message may be null here; a missing one counts as not expired.
        boolean inboundMessageExpired = inboundMessage != null && DateUtils.addDays(inboundMessage.getCreationDate(),
                MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS).before(new Date());
        if (inboundMessageExpired) {
            messageIdsToDelete.add(inboundMessage.getId());
            messageDataIdsToDelete.add(inboundMessage.getMessageDataId());
        }
        for (Message outboundMessage : outboundMessages) {
            boolean outboundMessageIsExpired = DateUtils.addDays(outboundMessage.getCreationDate(),
                    MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS).before(new Date());
            if (!outboundMessageIsExpired) {
                continue;
            }
            messageIdsToDelete.add(outboundMessage.getId());
            messageDataIdsToDelete.add(outboundMessage.getMessageDataId());
        }

        // Empty lists are not sent to the DAOs.
        if (!messageIdsToDelete.isEmpty()) {
            messageDao.deleteByIds(messageIdsToDelete, batchMode);
        }

        if (!messageDataIdsToDelete.isEmpty()) {
            messageDataDao.deleteByIds(messageDataIdsToDelete, batchMode);
        }
    }

    /**
     * Replaces the message's order number with the one OrderNumberHelper computes from the test
     * configuration, message type, current order number and the two flags, and stores the message
     * only when the value changed.
     */
    private void calculateOrderNumberAndUpdateMessageIfNecessary(Message message,
                                                                 IntegrationObject.TestConfiguration usedTestConfiguration,
                                                                 boolean groupHasOnlyOneOutboundMessage,
                                                                 boolean batchMode) {
        String calculatedOrderNumber = OrderNumberHelper.calculateOrderNumber(
            usedTestConfiguration,
            message.getMessageType(),
            message.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                // Runs only when the helper invokes the supplier, so the payload is read from the
                // blob store, by the message's payload id, only if the calculation needs it.
                BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getById(message.getPayloadId(), batchMode);
                return messagePayloadEntry.getDecompressedPayload();
            }
        );

        // Equal values skip the database write.
        if (!message.getOrderNumber().equals(calculatedOrderNumber)) {
            message.setOrderNumber(calculatedOrderNumber);
            messageDao.update(message, batchMode);
        }
    }

    /**
     * Searches the NOT_RECEIVED results of the recording request's test run by the message's key
     * fields. With no hit it logs and returns null. With several hits it returns the first for an
     * inbound message, but logs and returns null for any other direction. With exactly one hit it
     * returns that result. Callers turn a null into an UNEXPECTED result.
     */
    private TestRunResult findTestRunResultForMessage(Message message,
                                                      RecordingRequest recordingRequest,
                                                      String expectedInboundMessageId,
                                                      String organizationId) {
        // createUnexpectedTestRunResult stores the same hash on the results it creates, so matched
        // and unexpected results are keyed alike.
        String receiverHash = Message.buildHash(message);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(recordingRequest.getTestRunId()));
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(message.getOrderNumber());
        testRunResultSearchCriteria.setStage(message.getStage());
        testRunResultSearchCriteria.setInboundMessageId(expectedInboundMessageId);
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);

        TestRunResult testRunResult = null;

        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            log.error(
                "Testing result\n{}\nwas received, but testing result entity with " +
                    " testRunId: {}, inboundMessageId: {}, receiverHash: {}, orderNum: {} and stage: {}  wasn't found.",
                message, recordingRequest.getTestRunId(), expectedInboundMessageId, receiverHash,
                message.getOrderNumber(), message.getStage().name()
            );
        } else if (foundTestRunResults.size() > 1) {
            if (message.getDirection().equals(Direction.INBOUND)) {
                return foundTestRunResults.get(0);
            } else {
                log.error(
                    "Testing result\n{}\nwas received, but several testing results with " +
                        "testRunId: {}, inboundMessageId: {}, receiverHash: {}, orderNumber: {} and stage: {} were found:\n{}.",
                    message, recordingRequest.getTestRunId(), expectedInboundMessageId, receiverHash,
                    message.getOrderNumber(), message.getStage().name(), foundTestRunResults
                );
            }
        } else {
            testRunResult = foundTestRunResults.get(0);
        }

        return testRunResult;
    }

    /**
     * Fills a result from a received message. A result whose status is anything other than
     * NOT_RECEIVED is logged and left unchanged. Otherwise the tracing fields of the message's
     * additional data are copied into the result's additional data, the common fields are set, and
     * the result is marked RECEIVED. Its message data and the result row are then stored, and the
     * result is linked to the shared CHANGED audit entry.
     */
    private void updateTestRunResult(TestRunResult testRunResult,
                                     Message message,
                                     String payloadId,
                                     AuditEntry changedTestRunResultAuditEntry) {
        if (testRunResult != null && !TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
            log.debug("Skipping repeated received testing result {}.", testRunResult);
            return;
        }
        testRunResult.setPayloadId(payloadId);
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
        foundTestRunResultAdditionalData.setSourceSystemPlatform(deserializedAdditionalData.getSourceSystemPlatform());
        foundTestRunResultAdditionalData.setSerializedDynamicConfiguration(deserializedAdditionalData.getSerializedDynamicConfiguration());
        foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(deserializedAdditionalData.getSerializedTraceMessageProperties());
        foundTestRunResultAdditionalData.setRefToMessageId(deserializedAdditionalData.getRefToMessageId());
        foundTestRunResultAdditionalData.setCorrelationId(deserializedAdditionalData.getCorrelationId());
        foundTestRunResultAdditionalData.setChildCount(deserializedAdditionalData.getChildCount());
        foundTestRunResultAdditionalData.setMessageProcessingLogId(deserializedAdditionalData.getMessageProcessingLogId());
        foundTestRunResultAdditionalData.setRunId(deserializedAdditionalData.getRunId());
        foundTestRunResultAdditionalData.setModelStepId(deserializedAdditionalData.getModelStepId());
        foundTestRunResultAdditionalData.setStepName(deserializedAdditionalData.getStepName());
        foundTestRunResultAdditionalData.setActivity(deserializedAdditionalData.getActivity());
        foundTestRunResultAdditionalData.setBranchId(deserializedAdditionalData.getBranchId());
        foundTestRunResultAdditionalData.setSplitIndex(deserializedAdditionalData.getSplitIndex());
        foundTestRunResultAdditionalData.setMulticastIndex(deserializedAdditionalData.getMulticastIndex());
        foundTestRunResultAdditionalData.setGarravanSplitIndex(deserializedAdditionalData.getGarravanSplitIndex());
        foundTestRunResultAdditionalData.setGarravanMulticastIndex(deserializedAdditionalData.getGarravanMulticastIndex());
        foundTestRunResultAdditionalData.setIflowTechnicalName(deserializedAdditionalData.getIflowTechnicalName());
        foundTestRunResultAdditionalData.setRelatesToFirstMpl(deserializedAdditionalData.isRelatesToFirstMpl());
        foundTestRunResultAdditionalData.setAfdStatus(deserializedAdditionalData.getAfdStatus());
        // Set from the message's object type rather than copied from its additional data.
        foundTestRunResultAdditionalData.setRelatedToB2bScenario(message.getObjectType() == IntegrationObjectType.B2B_SCENARIO);
        // Runs after the copying above, so the serialized additional data that
        // setCommonFieldsToTestRunResult produces includes the copied fields.
        setCommonFieldsToTestRunResult(testRunResult, message);
        testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);

        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
        batchTestRunResultMapper.update(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(changedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Builds and inserts a new UNEXPECTED result for a message without an open result. The test
     * run and the confidentiality flag come from the recording request, and the key fields come
     * from the message. expectedInboundMessageId and groupId may be null, as when an inbound
     * message matched nothing. The result is linked to the shared CREATED audit entry.
     */
    private void createUnexpectedTestRunResult(Message message,
                                               RecordingRequest recordingRequest,
                                               String expectedInboundMessageId,
                                               String groupId,
                                               AuditEntry createdUnexpectedTestRunResultAuditEntry,
                                               String organizationId) {
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(recordingRequest.getTestRunId());
        testRunResult.setInboundMessageId(expectedInboundMessageId);
        testRunResult.setGroupId(groupId);
        testRunResult.setReceiverHash(Message.buildHash(message));
        testRunResult.setOrderNumber(message.getOrderNumber());
        testRunResult.setStage(message.getStage());
        testRunResult.setResultStatus(TestRunResultStatus.UNEXPECTED);
        testRunResult.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        testRunResult.setMplAttachment(message.isMplAttachment());
        // The message's additional data is set before setCommonFieldsToTestRunResult serializes
        // it.
        testRunResult.setDeserializedAdditionalData(deserializedAdditionalData);
        setCommonFieldsToTestRunResult(testRunResult, message);
        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);

        batchTestRunResultMapper.insert(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(createdUnexpectedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Serializes the additional data, then copies payload id, message type, external id, remote
     * payload id and processing type from the message, and stamps the receiving date with the
     * current time. The copied external id is what the inbound lookup by external id searches for.
     */
    private void setCommonFieldsToTestRunResult(TestRunResult testRunResult, Message message) {
        testRunResult.serializeAdditionalData();
        testRunResult.setPayloadId(message.getPayloadId());
        testRunResult.setMessageType(message.getMessageType());
        testRunResult.setExternalId(message.getExternalId());
        testRunResult.setRemotePayloadId(message.getRemotePayloadId());
        testRunResult.setProcessingType(message.getProcessingType());
        testRunResult.setReceivingDate(new Date());
    }
}
