/*
 * Turns messages received from a CPI source into stored records. Recorded messages and baseline
 * testcase results become Message rows. Testing results are matched to a TestRunResult of the
 * referenced TestRun, or a new unexpected result is created when none matches. In both paths the
 * payload is first stored as a blob entry, its id is linked to the record, and the created
 * entity's id is written back onto the received message. The DAOs and producer template used here
 * are held by the MessageHandler base class; this class adds only the mappers, the message service
 * and one flag.
 */
package com.garravan.irt.hcp.integration;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.hcp.integration.dto.CpiReceivedMessage;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.MessageService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CpiMessageHandler extends MessageHandler<CpiReceivedMessage> {

    private final RecordingRequestMapper recordingRequestMapper;
    private final TestRunMapper testRunMapper;
    private final MessageService messageService;
    /**
     * Read from irt.testing.use-only-alphanumeric-order-numbers, which defaults to false, and
     * passed unchanged to OrderNumberHelper.calculateOrderNumber for every testing result.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Most collaborators go straight to the base class, which exposes blobStoreEntryDao,
     * messageDao and testRunResultDao to the methods below; only the objects this class uses by
     * itself are kept as fields.
     */
    public CpiMessageHandler(RecordingRequestMapper recordingRequestMapper,
                             BlobStoreEntryDao blobStoreEntryDao,
                             MessageDao messageDao,
                             TestRunResultDao testRunResultDao,
                             MessageRunDao messageRunDao,
                             AuditService auditService,
                             MessageDataService messageDataService,
                             TestRunMapper testRunMapper,
                             MessageService messageService,
                             EncodingDeterminationService encodingDeterminationService,
                             @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                             ProducerTemplate producerTemplate) {
        super(
            blobStoreEntryDao,
            messageDao,
            testRunResultDao,
            messageRunDao,
            messageDataService,
            encodingDeterminationService,
            auditService,
            producerTemplate
        );
        this.recordingRequestMapper = recordingRequestMapper;
        this.testRunMapper = testRunMapper;
        this.messageService = messageService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    /**
     * organizationId is bound from the Camel message header of that name. Processing errors never
     * escape: each exception, including the IllegalArgumentException for an unknown type, becomes
     * a failed result carrying its text. processTestingResult may return null (no test run, or a
     * repeated result), and that null is still wrapped as a successful result.
     */
    @Override
    public HandleMessageResult handleMessage(CpiReceivedMessage receivedMessage, @Header("organizationId") String organizationId) {
        log.debug("#handleMessage(CpiReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        try {
            switch (receivedMessage.getType()) {
                // Recorded messages and baseline testcase results share one processing path; only
                // this path passes true as the second argument to successful.
                case RECORDED_MESSAGE:
                case BASELINE_TESTCASE_TESTING_RESULT:
                    return HandleMessageResult.successful(
                        processRecordedMessage(receivedMessage, organizationId),
                        true
                    );
                case TESTING_RESULT:
                    return HandleMessageResult.successful(
                        processTestingResult(receivedMessage, organizationId)
                    );
                default:
                    throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
        } catch (LicenseException ex) {
            String errorMessage = String.format(
                "License error occurred while message handling. Couldn't handle the message %s: %s",
                receivedMessage, ex.getMessage()
            );
            log.error(errorMessage);
            return HandleMessageResult.failed(errorMessage);
        } catch (Exception ex) {
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    /**
     * Lets base-class code, and defineTestRunResultWithUndefinedInterface, log through this
     * class's Slf4j logger.
     */
    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Builds the Message from the received fields, then stores the payload, then fills the
     * additional data, then persists. That order matters: the message type comes from the stored
     * payload entry, and the extraction below needs it. The recording request must exist; if
     * getById returns null, the dereference below throws, and handleMessage turns that into a
     * failed result.
     */
    private Message processRecordedMessage(CpiReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        message.setGroupId(receivedMessage.getGroupId());
        message.setOutboundGroupId(receivedMessage.getOutboundGroupId());
        message.setOrderNumber(receivedMessage.getOrderNum());
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(ProcessingType.UNDEFINED);
        Date date = new Date();
        message.setCreationDate(date);
        message.setCreatedBy("SYSTEM");
        message.setRemoteProcessingDate(receivedMessage.getRemoteProcessingDate());
        message.setExternalId(receivedMessage.getExternalId());
        message.setTestWithAggregator(false);
        message.setMplAttachment(receivedMessage.isMplAttachment());
        // Baseline testcase results are stored as temporary messages; plain recorded messages are
        // not.
        message.setTempMessage(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT.equals(receivedMessage.getType()));
        RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());

        byte[] payload = receivedMessage.getPayload();
        // The partly built message is passed in, so the fields set above are available to the
        // payload entry. The entry is inserted before its id is copied onto the message.
        BlobStoreEntry payloadEntry = createPayloadEntryForMessage(message, receivedMessage.getPayload(), organizationId);
        blobStoreEntryDao.insert(payloadEntry);
        message.setPayloadId(payloadEntry.getId());
        // The file type detected for the payload entry becomes the message type. The message and
        // partner extraction below reads it through message.getMessageType().
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());

        //Message additional data
        Message.AdditionalData messageAdditionalData = new Message.AdditionalData();
        // The message and partner values are pulled out of the payload with the expressions from
        // the configuration the recording request was made with.
        messageAdditionalData.setSourceSystemPlatform(Platform.CPI);
        messageAdditionalData.setMessage(DocumentHelper.extractMessageValueFromPayload(
            message.getMessageType(),
            recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().getMessageExpression(),
            payload
        ));
        messageAdditionalData.setPartner(DocumentHelper.extractPartnerValueFromPayload(
            message.getMessageType(),
            recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().getPartnerExpression(),
            payload
        ));
        // The CPI run and step metadata must be copied in before serialization, because only the
        // serialized form is stored on the message.
        fillCpiProperties(receivedMessage, messageAdditionalData);
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));

        // message.getId() is read only after this persistence call.
        updateDataInDB(message);

        // Lets the caller of the handler see which entity this message produced.
        receivedMessage.setIrtInsertedEntityId(message.getId());
        return message;
    }

    /**
     * Matches an incoming testing result to a TestRunResult of its test run, updates it or creates
     * an unexpected one, stores the payload, persists the result and hands it on for comparison.
     * Nothing is stored when the test run is missing or the result is a repeat; null is returned
     * in both cases.
     */
    private TestRunResult processTestingResult(CpiReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        TestRun testRun = testRunMapper.getById(receivedMessage.getTestRunId());
        if (testRun == null) {
            log.warn(String.format("Testing Result is received but TestRun with id %s was not found.", receivedMessage.getTestRunId()));
            return null;
        }

        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.CPI);
        fillCpiProperties(receivedMessage, receivedTestingResultAdditionalData);
        // The receiver hash is built only from the platform and the CPI properties. It serves as a
        // lookup key in the normal search and is also handed to the creation of an unexpected
        // result.
        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);
        FileType messageType = DocumentHelper.identifyFileType(receivedMessage.getPayload());

        // Whether the inbound message's group has a single outbound message is one of the inputs
        // to the order number calculation below.
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(receivedMessage.getInboundMessageId());

        // The payload is passed as a method reference, so OrderNumberHelper reads it only if its
        // calculation needs it.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
            messageType,
            receivedMessage.getOrderNum(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            receivedMessage::getPayload
        );

        TestRunResult testRunResult;
        // For inbound messages that the test run marks for automatic metadata initialization, only
        // NOT_RECEIVED results are searched, without a receiver hash and filtered by iflow name.
        // All other messages use the full criteria, including the receiver hash.
        if (testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null &&
            testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically()
                .contains(receivedMessage.getInboundMessageId())) {
            testRunResult = searchNotReceivedTestRunResultWithUndefinedInterface(receivedMessage, organizationId, orderNumber);
        } else {
            testRunResult = searchTestRunResult(receivedMessage, organizationId, receiverHash, orderNumber);
        }
        // Checked before the null test, so isSkipRepeatedTestRunResult may receive null.
        if (isSkipRepeatedTestRunResult(testRunResult)) {
            log.debug("Skipping repeated received testing result {}.", receivedMessage);
            return null;
        }
        // When no expected result matched, an unexpected one is created. The MPL attachment flag
        // is set only in this branch.
        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(
                receivedMessage,
                organizationId,
                receivedTestingResultAdditionalData,
                testRun,
                receiverHash,
                orderNumber
            );
            testRunResult.setMplAttachment(receivedMessage.isMplAttachment());
        } else {
            testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
            Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
            // Same condition as the search above. For auto-initialized groups, the interface data
            // from the received message is filled into the found result, serialized, and also
            // written to the expected Message through messageService. For all other groups, only
            // the child count is refreshed.
            if (testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null &&
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically()
                    .contains(receivedMessage.getInboundMessageId())) {
                messageService.fillCpiMessageInterfaceByTestRunResultInterface(foundTestRunResultAdditionalData, receivedTestingResultAdditionalData);
                testRunResult.serializeAdditionalData();

                Message message = messageDao.selectById(testRunResult.getExpectedMessageId());
                messageService.updateCpiMessageInterfaceByTestRunResultInterface(message, foundTestRunResultAdditionalData);
            } else {
                foundTestRunResultAdditionalData.setChildCount(receivedMessage.getChildCount());
            }

            // In every found case the trace properties, message processing log id and run id are
            // overwritten with the values just received.
            foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(receivedTestingResultAdditionalData.getSerializedTraceMessageProperties());
            foundTestRunResultAdditionalData.setMessageProcessingLogId(receivedTestingResultAdditionalData.getMessageProcessingLogId());
            foundTestRunResultAdditionalData.setRunId(receivedTestingResultAdditionalData.getRunId());
        }
        // Serializing here makes the changes to the deserialized additional data reach the stored
        // form, for both found and newly created results.
        testRunResult.serializeAdditionalData();
        testRunResult.setMessageType(messageType);
        testRunResult.setProcessingType(ProcessingType.UNDEFINED);
        testRunResult.setReceivingDate(new Date());
        testRunResult.setDuration(0);
        testRunResult.setExternalId(receivedMessage.getExternalId());

        // The blob entry is inserted before its id is linked to the result.
        BlobStoreEntry payloadEntry = createPayloadEntryForTestRunResult(testRun, testRunResult, receivedMessage.getPayload(), messageType, false, organizationId);
        blobStoreEntryDao.insert(payloadEntry);

        testRunResult.setPayloadId(payloadEntry.getId());

        // A single call covers both a newly created unexpected result and an existing one; the
        // result id is read only after it.
        insertOrUpdateTestRunResult(organizationId, testRunResult);
        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());
        // This is true only for UNEXPECTED status. The found branch always sets RECEIVED, so a
        // matched result never reports as unexpected.
        receivedMessage.setUnexpectedTestRunResult(testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED));

        // Sent only after persistence, so the result already carries its id and payload id.
        sendTestRunResultToComparisonRoute(testRunResult);

        return testRunResult;
    }

    /**
     * The criteria narrow the search to the organization, the single test run, the inbound
     * message, the receiver hash and the order number. Choosing among the hits is left to the
     * base-class defineTestRunResult.
     */
    private TestRunResult searchTestRunResult(CpiReceivedMessage receivedMessage, String organizationId, String receiverHash, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(receivedMessage.getTestRunId()));
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(orderNumber);

        return defineTestRunResult(receivedMessage, receiverHash, orderNumber, testRunResultSearchCriteria);
    }

    /**
     * Unlike searchTestRunResult, no receiver hash is used, and only NOT_RECEIVED results are
     * eligible.
     */
    private TestRunResult searchNotReceivedTestRunResultWithUndefinedInterface(CpiReceivedMessage receivedMessage, String organizationId, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(receivedMessage.getTestRunId()));
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setOrderNumber(orderNumber);
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);

        return defineTestRunResultWithUndefinedInterface(receivedMessage, testRunResultSearchCriteria);
    }

    /**
     * Keeps only the hits whose iflow technical name equals the received one; Objects.equals
     * treats two nulls as equal. No hits: an error is logged and null returned. Several hits: they
     * are narrowed by model step id. Exactly one hit: it is accepted only if isModelStepIdCorrect
     * passes, otherwise an error is logged and null returned.
     */
    private TestRunResult defineTestRunResultWithUndefinedInterface(CpiReceivedMessage receivedMessage,
                                                                    TestRunResultSearchCriteria testRunResultSearchCriteria) {
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false).stream()
            .filter(
                testRunResult -> Objects.equals(
                    receivedMessage.getIflowTechnicalName(),
                    testRunResult.getDeserializedAdditionalData().getIflowTechnicalName()
                )
            )
            .collect(Collectors.toList());
        TestRunResult testRunResult = null;
        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            // The log text shows receiverHash: null because this search does not filter by hash.
            getLogger().error(
                "Testing result\n{}\nwas received, but testing result entity with " +
                    " testRunId: {}, inboundMessageId: {}, receiverHash: null, orderNum: {} and stage: {} " +
                    " wasn't found.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                testRunResultSearchCriteria.getOrderNumber(),
                receivedMessage.getStage().name()
            );
        } else if (foundTestRunResults.size() > 1) {
            testRunResult = handleSeveralTestRunResultsByModelStepId(receivedMessage, testRunResultSearchCriteria.getOrderNumber(), foundTestRunResults);
        } else if (!isModelStepIdCorrect(receivedMessage, foundTestRunResults.get(0))) {
            getLogger().error(
                "Testing result\n{}\nwas received, but testing result entity with " +
                    "testRunId: {}, inboundMessageId: {}, receiverHash: null, orderNum: {} and stage: {} " +
                    "has modelStepId {} though {} was expected.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                testRunResultSearchCriteria.getOrderNumber(),
                receivedMessage.getStage().name(),
                foundTestRunResults.get(0).getDeserializedAdditionalData().getModelStepId(),
                receivedMessage.getModelStepId()
            );
        } else {
            testRunResult = foundTestRunResults.get(0);
        }
        return testRunResult;
    }

    /**
     * A found result whose model step id is one of the two placeholder markers accepts any
     * received step id; otherwise the two ids must be equal. For example, a stored
     * "${shouldBeMappedManually}" matches any received step id, while a stored "S1" matches only
     * "S1".
     */
    private boolean isModelStepIdCorrect(CpiReceivedMessage receivedMessage, TestRunResult foundTestRunResult) {
        String modelStepId = foundTestRunResult.getDeserializedAdditionalData().getModelStepId();
        return "${determineDuringFirstRun}".equals(modelStepId) ||
            "${shouldBeMappedManually}".equals(modelStepId) ||
            modelStepId.equals(receivedMessage.getModelStepId());

    }

    /**
     * Tries the model step id match first and falls back to the largest child count only when that
     * match yields null.
     */
    @Deprecated
    private TestRunResult handleCaseSeveralTestRunResultsAreFound(CpiReceivedMessage receivedMessage, String orderNumber, List<TestRunResult> foundTestRunResults) {
        TestRunResult foundTestRunResult = handleSeveralTestRunResultsByModelStepId(receivedMessage, orderNumber, foundTestRunResults);
        if (foundTestRunResult != null) {
            return foundTestRunResult;
        }
        return handleSeveralTestRunResultsByMaxChildCount(receivedMessage, orderNumber, foundTestRunResults);
    }

    /**
     * Collects the results whose model step id equals the received one, and from those the ones
     * whose iflow name also matches. Example: three results, two with the received step id, one of
     * those with the matching iflow name; the narrower list has size one, so that result is
     * returned. If both lists hold more than one result, an error is logged and null returned. If
     * two results share the step id and none matches the iflow name, null is returned without a
     * log entry.
     */
    private TestRunResult handleSeveralTestRunResultsByModelStepId(CpiReceivedMessage receivedMessage, String orderNumber, List<TestRunResult> foundTestRunResults) {
        TestRunResult foundTestRunResult = null;
        List<TestRunResult> testRunResultsWithEqualModelStepId = new ArrayList<>();
        List<TestRunResult> testRunResultsWithEqualModelStepIdAndIflowName = new ArrayList<>();
        for (TestRunResult currentTestRunResult : foundTestRunResults) {
            if (receivedMessage.getModelStepId().equals(currentTestRunResult.getDeserializedAdditionalData().getModelStepId())) {
                testRunResultsWithEqualModelStepId.add(currentTestRunResult);
                if (Objects.equals(receivedMessage.getIflowTechnicalName(), currentTestRunResult.getDeserializedAdditionalData().getIflowTechnicalName())) {
                    testRunResultsWithEqualModelStepIdAndIflowName.add(currentTestRunResult);
                }
            }
        }
        if (CollectionUtils.size(testRunResultsWithEqualModelStepId) > 1 && CollectionUtils.size(testRunResultsWithEqualModelStepIdAndIflowName) > 1) {
            String errorMsg = String.format(
                "Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, receiverHash: %s, orderNumber: %s, " +
                    "stage: %s, modelStepId: %s, iflowTechnicalName: %s were found:\n%s.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                null,
                orderNumber,
                receivedMessage.getStage().name(),
                receivedMessage.getModelStepId(),
                receivedMessage.getIflowTechnicalName(),
                testRunResultsWithEqualModelStepId
            );
            log.error(errorMsg);
        } else if (CollectionUtils.size(testRunResultsWithEqualModelStepIdAndIflowName) == 1) {
            foundTestRunResult = testRunResultsWithEqualModelStepIdAndIflowName.get(0);
        } else if (CollectionUtils.size(testRunResultsWithEqualModelStepId) == 1) {
            foundTestRunResult = testRunResultsWithEqualModelStepId.get(0);
        }
        return foundTestRunResult;
    }

    @Deprecated
    private TestRunResult handleSeveralTestRunResultsByMaxChildCount(CpiReceivedMessage receivedMessage, String orderNumber, List<TestRunResult> foundTestRunResults) {
        TestRunResult foundTestRunResult = null;
        Integer maxChildCount = foundTestRunResults.get(0).getDeserializedAdditionalData().getChildCount();
        List<TestRunResult> testRunResultsHavingMaxChildCount = new ArrayList<>();
        for (TestRunResult currentTestRunResult : foundTestRunResults) {
            Integer childCount = currentTestRunResult.getDeserializedAdditionalData().getChildCount();
            if (childCount > maxChildCount) {
                testRunResultsHavingMaxChildCount.clear();
                testRunResultsHavingMaxChildCount.add(currentTestRunResult);
                maxChildCount = childCount;
            } else if (childCount.equals(maxChildCount)) {
                testRunResultsHavingMaxChildCount.add(currentTestRunResult);
            }
        }
        if (CollectionUtils.size(testRunResultsHavingMaxChildCount) > 1) {
            String errorMsg = String.format(
                "Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, receiverHash: %s, orderNumber: %s, " +
                    "stage: %s and maxChildCount: %s  were found:\n%s.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                null,
                orderNumber,
                receivedMessage.getStage().name(),
                maxChildCount,
                testRunResultsHavingMaxChildCount
            );
            log.error(errorMsg);
        } else {
            foundTestRunResult = testRunResultsHavingMaxChildCount.get(0);
        }
        return foundTestRunResult;
    }

    /**
     * Copies the CPI processing metadata onto the additional data. Both processing paths use this,
     * and the testing path builds the receiver hash from the result.
     */
    private void fillCpiProperties(CpiReceivedMessage receivedMessage, Message.AdditionalData messageAdditionalData) {
        messageAdditionalData.setMessageProcessingLogId(receivedMessage.getMessageProcessingLogId());
        messageAdditionalData.setRunId(receivedMessage.getRunId());
        messageAdditionalData.setModelStepId(receivedMessage.getModelStepId());
        messageAdditionalData.setStepName(receivedMessage.getStepName());
        messageAdditionalData.setChildCount(receivedMessage.getChildCount());
        messageAdditionalData.setBranchId(receivedMessage.getBranchId());
        messageAdditionalData.setActivity(receivedMessage.getActivity());
        messageAdditionalData.setSplitIndex(receivedMessage.getSplitIndex());
        messageAdditionalData.setMulticastIndex(receivedMessage.getMulticastIndex());
        messageAdditionalData.setGarravanSplitIndex(receivedMessage.getGarravanSplitIndex());
        messageAdditionalData.setGarravanMulticastIndex(receivedMessage.getGarravanMulticastIndex());
        messageAdditionalData.setIflowTechnicalName(receivedMessage.getIflowTechnicalName());
        messageAdditionalData.setRelatesToFirstMpl(receivedMessage.isRelatesToFirstMpl());
        messageAdditionalData.setGroupCanHaveMplAttachments(receivedMessage.isGroupCanHaveMplAttachments());
        // Trace message properties are kept in serialized form, produced by the static helper on
        // Message.AdditionalData.
        messageAdditionalData.setSerializedTraceMessageProperties(
            Message.AdditionalData.serializeTraceMessageProperties(receivedMessage.getTraceMessageProperties())
        );
        messageAdditionalData.setFirstModelStepIdOfSenderScenario(receivedMessage.getFirstModelStepIdOfSenderScenario());
        messageAdditionalData.setSapApplicationId(receivedMessage.getSapApplicationId());
    }
}
