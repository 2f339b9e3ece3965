/*
 * Turns incoming B2B scenario messages into stored records. Recorded messages and baseline results
 * become Message rows. Testing results become TestRunResult rows, either matched to an existing
 * expected result or created as unexpected. handleMessage dispatches on the message type and
 * converts any exception into a failed HandleMessageResult, so callers see failures as results
 * rather than thrown errors. Both paths insert the payload through the blob store DAO before
 * saving the main row, then write the saved row's id back onto the received message. The base
 * MessageHandler supplies the shared DAOs, payload helpers, result lookup and comparison hand-off.
 */
package com.garravan.irt.hcp.integration;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.hcp.integration.dto.B2BScenarioMessage;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class B2BScenarioMessageHandler extends MessageHandler<B2BScenarioMessage> {

    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    /**
     * Passed unchanged into the order number calculation for testing results. It is read from a
     * property that defaults to false.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public B2BScenarioMessageHandler(
            RecordingRequestDao recordingRequestDao,
            BlobStoreEntryDao blobStoreEntryDao,
            MessageDao messageDao,
            TestRunResultDao testRunResultDao,
            MessageRunDao messageRunDao,
            AuditService auditService,
            MessageDataService messageDataService,
            EncodingDeterminationService encodingDeterminationService,
            @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
            ProducerTemplate producerTemplate, TestRunDao testRunDao
    ) {
        super(blobStoreEntryDao, messageDao, testRunResultDao, messageRunDao, messageDataService, encodingDeterminationService, auditService, producerTemplate);
        this.recordingRequestDao = recordingRequestDao;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.testRunDao = testRunDao;
    }

    @Override
    public HandleMessageResult handleMessage(B2BScenarioMessage receivedMessage, @Header("organizationId") String organizationId) {
        log.debug("#handleMessage(B2BScenarioMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        try {
            HandleMessageResult result;
            // Recorded messages and baseline results share one path and pass true as the second
            // argument to successful. Testing results use the one-argument form.
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE:
                case BASELINE_TESTCASE_TESTING_RESULT:
                    result = HandleMessageResult.successful(processRecordedMessage(receivedMessage, organizationId), true);
                    break;
                case TESTING_RESULT:
                    // processTestingResult can return null when the test run is missing or the
                    // result is skipped as a repeat. In those cases a successful result carries no
                    // entity.
                    result = HandleMessageResult.successful(processTestingResult(receivedMessage, organizationId));
                    break;
                // The exception thrown here is caught below and returned as a failed result. A
                // null type ends the same way, because switching on a null enum throws and the
                // generic catch handles it.
                default:
                    throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
            return result;
        } catch (LicenseException ex) {
            String errorMessage = String.format("License error occurred while message handling. Couldn't handle the message %s: %s", receivedMessage, ex.getMessage());
            log.error(errorMessage);
            return HandleMessageResult.failed(errorMessage);
        } catch (Exception ex) {
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * The recording request id on the received message is used both on the new Message and to load
     * the request. The loaded request is dereferenced directly, so the request is expected to
     * exist.
     */
    private Message processRecordedMessage(B2BScenarioMessage b2BScenarioMessage, String organizationId) throws IOException, LicenseException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(b2BScenarioMessage.getRecordingRequestId());
        message.setGroupId(b2BScenarioMessage.getGroupId());
        message.setOutboundGroupId(b2BScenarioMessage.getOutboundGroupId());
        message.setOrderNumber(b2BScenarioMessage.getOrderNum());
        message.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        message.setDirection(b2BScenarioMessage.getDirection());
        message.setStage(MessageProcessingStage.NONE);
        message.setProcessingType(ProcessingType.UNDEFINED);
        Date date = new Date();
        message.setCreationDate(date);
        message.setCreatedBy("SYSTEM");
        message.setRemoteProcessingDate(b2BScenarioMessage.getRemoteProcessingDate());

        message.setExternalId(b2BScenarioMessage.getExternalId());
        // Messages recorded under a confidential recording request inherit that request's
        // confidential flag.
        RecordingRequest recordingRequest = recordingRequestDao.getById(b2BScenarioMessage.getRecordingRequestId(), false);
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());

        byte[] payload = b2BScenarioMessage.getPayload();
        // The payload entry is inserted first so that its id can be stored on the message. The
        // message type is taken from the file type recorded in that entry's additional data.
        BlobStoreEntry payloadEntry = createPayloadEntryForMessage(message, payload, organizationId);
        blobStoreEntryDao.insert(payloadEntry);
        message.setPayloadId(payloadEntry.getId());
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        message.getDeserializedAdditionalData().setRelatedToB2bScenario(true);

        // The scenario object data is applied after the platform and B2B flags and before
        // serializeAdditionalData, so all changes to the deserialized data up to this point go
        // into the serialized form.
        Message.initMessageAndPartnerByB2BScenarioObjectData(message, b2BScenarioMessage.getB2BScenarioObjectData());

        message.serializeAdditionalData();

        // The id is read only after updateDataInDB has persisted the message, then copied onto the
        // received message for the caller.
        updateDataInDB(message);
        b2BScenarioMessage.setIrtInsertedEntityId(message.getId());
        return message;
    }

    /**
     * Returns null without storing anything when the test run id is unknown or the found result is
     * flagged as a repeat.
     */
    private TestRunResult processTestingResult(B2BScenarioMessage b2BScenarioMessage, String organizationId) throws IOException, LicenseException {
        TestRun testRun = testRunDao.getById(b2BScenarioMessage.getTestRunId());

        if (testRun == null) {
            log.warn("Testing Result is received but TestRun with id {} was not found.", b2BScenarioMessage.getTestRunId());
            return null;
        }

        TestRunResult testRunResult;
        // The receiver hash is built from a fresh additional-data object with only the platform
        // and the B2B flag set. Here it therefore depends only on those two settings and not on
        // the received payload.
        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.CPI);
        receivedTestingResultAdditionalData.setRelatedToB2bScenario(true);

        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);

        // The file type is detected from the payload bytes. It feeds the order number calculation
        // and is also set as the result's message type.
        FileType messageType = DocumentHelper.identifyFileType(b2BScenarioMessage.getPayload());

        // Whether the inbound message's group has a single outbound message is one input to the
        // order number. The other inputs are the test configuration, the detected file type, the
        // received order number, the alphanumeric flag and the payload, which is passed as a
        // method reference.
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(b2BScenarioMessage.getInboundMessageId());

        String orderNumber = OrderNumberHelper.calculateOrderNumber(
                testRun.getDeserializedAdditionalData().getUsedTestConfiguration(), messageType, b2BScenarioMessage.getOrderNum(),
                forciblyUseOnlyAlphanumericOrderNumbers, groupHasOnlyOneOutboundMessage, b2BScenarioMessage::getPayload
        );
        testRunResult = searchTestRunResult(b2BScenarioMessage, organizationId, receiverHash, orderNumber);

        // The repeat check runs before the null branch and before any payload is stored, so a
        // result flagged as a repeat leaves no blob entry behind.
        if (isSkipRepeatedTestRunResult(testRunResult)) {
            log.debug("Skipping repeated received testing result {}.", b2BScenarioMessage);
            return null;
        }

        // With no expected result to match, createUnexpectedTestRunResult builds a new one.
        // Otherwise the found expected result is marked RECEIVED.
        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(b2BScenarioMessage, organizationId, receivedTestingResultAdditionalData, testRun, receiverHash, orderNumber);
        } else {
            testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
        }

        testRunResult.serializeAdditionalData();
        testRunResult.setMessageType(messageType);
        testRunResult.setProcessingType(ProcessingType.UNDEFINED);
        testRunResult.setReceivingDate(new Date());

        // Duration is fixed at 0 for every testing result stored by this handler.
        testRunResult.setDuration(0);
        testRunResult.setExternalId(b2BScenarioMessage.getExternalId());

        // The payload entry is inserted first so that its id is on the result before the result is
        // inserted or updated.
        BlobStoreEntry payloadEntry = createPayloadEntryForTestRunResult(testRun, testRunResult, b2BScenarioMessage.getPayload(), messageType, false, organizationId);
        blobStoreEntryDao.insert(payloadEntry);
        testRunResult.setPayloadId(payloadEntry.getId());
        insertOrUpdateTestRunResult(organizationId, testRunResult);

        b2BScenarioMessage.setIrtInsertedEntityId(testRunResult.getId());
        // The flag is taken from the final status, so the caller can tell a matched result from
        // one newly created as UNEXPECTED.
        b2BScenarioMessage.setUnexpectedTestRunResult(testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED));

        // Comparison starts only after the result has been saved together with its payload id.
        sendTestRunResultToComparisonRoute(testRunResult);
        return testRunResult;
    }

    /**
     * The criteria narrow the search to this organization, the single test run, the inbound
     * message id, the receiver hash and the computed order number. The base class's
     * defineTestRunResult then picks the match, and a null return leads processTestingResult to
     * create an unexpected result.
     */
    private TestRunResult searchTestRunResult(B2BScenarioMessage b2BScenarioMessage, String organizationId, String receiverHash, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(b2BScenarioMessage.getTestRunId()));
        testRunResultSearchCriteria.setInboundMessageId(b2BScenarioMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(orderNumber);

        return defineTestRunResult(b2BScenarioMessage, receiverHash, orderNumber, testRunResultSearchCriteria);
    }
}
