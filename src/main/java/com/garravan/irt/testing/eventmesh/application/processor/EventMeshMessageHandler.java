/*
 * Handles Event Mesh messages of two kinds. A recorded message becomes a new Message, and its
 * payload is stored in the blob store. A testing result is matched to an expected TestRunResult by
 * test run, inbound message id, receiver hash and, if one is computed, order number; when nothing
 * matches, an unexpected result is created instead. In both paths the payload entry is inserted
 * before the entity so that the entity can point to the new payload id. A testing result is then
 * sent to the comparison route. Any exception is logged and returned as a failed
 * HandleMessageResult instead of being thrown.
 */
package com.garravan.irt.testing.eventmesh.application.processor;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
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
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.garravan.irt.testing.eventmesh.application.model.EventMeshReceivedMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class EventMeshMessageHandler extends MessageHandler<EventMeshReceivedMessage> {

    /**
     * Comes from the irt.testing.use-only-alphanumeric-order-numbers property, which defaults to
     * false, and is passed to OrderNumberHelper only when computing order numbers for testing
     * results.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public EventMeshMessageHandler(MessageDao messageDao,
                                   TestRunResultDao testRunResultDao,
                                   MessageRunDao messageRunDao,
                                   BlobStoreEntryDao blobStoreEntryDao,
                                   MessageDataService messageDataService,
                                   EncodingDeterminationService encodingDeterminationService,
                                   AuditService auditService,
                                   ProducerTemplate producerTemplate,
                                   @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers
    ) {
        // The superclass takes the dependencies in a different order from this constructor's
        // parameters; fields used below such as blobStoreEntryDao and testRunResultDao, and
        // helpers such as updateDataInDB, come from MessageHandler.
        super(blobStoreEntryDao, messageDao, testRunResultDao, messageRunDao, messageDataService, encodingDeterminationService, auditService, producerTemplate);
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    /**
     * Handles a received Event Mesh message, either a recorded message or a testing result
     *
     * @param receivedMessage is a dto with the message info
     * @return HandleMessageResult
     */
    @Override
    public HandleMessageResult handleMessage(
        EventMeshReceivedMessage receivedMessage,
        String organizationId
    ) {
        log.debug("#handleMessage(EventMeshReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        try {

            // Switching on a null type throws a NullPointerException, which the catch below turns
            // into a failed result just like the unsupported-type case.
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE:
                    return HandleMessageResult.successful(
                        processRecordedMessage(receivedMessage, organizationId),
                        true
                    );
                case TESTING_RESULT:
                    return HandleMessageResult.successful(
                        processTestingResult(receivedMessage, organizationId)
                    );
                default:
                    // Thrown inside the try, so the caller receives HandleMessageResult.failed
                    // rather than this exception.
                    throw new UnsupportedOperationException("received msg type is not supported");
            }

        } catch (Exception e) {
            // The failure text joins the message's toString with the exception message, and the
            // same text is both logged and returned.
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + e.getMessage();
            log.error(errorMessage, e);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    private Message processRecordedMessage(EventMeshReceivedMessage receivedMessage, String organizationId) throws IOException {
        Date date = new Date();
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequest().getId());
        message.setGroupId(receivedMessage.getGroupId());
        // Every recorded message gets the fixed order number "1", whatever its group.
        message.setOrderNumber("1");
        message.setObjectType(IntegrationObjectType.EVENT_MESH);
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(ProcessingType.UNDEFINED);
        // Both the creation date and the remote processing date use the single Date taken above,
        // so they are equal.
        message.setCreationDate(date);
        message.setRemoteProcessingDate(date);
        message.setCreatedBy("SYSTEM");
        message.setHasConfidentialData(receivedMessage.getRecordingRequest().isHasConfidentialData());

        byte[] payload = receivedMessage.getPayload();
        // The payload entry is inserted first because its generated id and detected file type are
        // read back onto the message in the next lines.
        BlobStoreEntry payloadEntry = createPayloadEntryForMessage(message, payload, organizationId);
        blobStoreEntryDao.insert(payloadEntry);

        message.setPayloadId(payloadEntry.getId());
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        // The stage copied from the received message earlier is replaced with NONE before the
        // record is written.
        message.setStage(MessageProcessingStage.NONE);
        message.getDeserializedAdditionalData().setTopicName(receivedMessage.getTopic());

        updateDataInDB(message);

        return message;
    }

    /**
     * Builds the receiver-side additional data, computes the order number, looks up a matching
     * expected result, and then stores the payload, writes the result and hands it to comparison,
     * in that order.
     */
    private TestRunResult processTestingResult(EventMeshReceivedMessage receivedMessage, String organizationId) throws IOException {
        TestRun testRun = receivedMessage.getTestRun();

        Message.AdditionalData messageAdditionalData = buildMessageAdditionalData(receivedMessage.getTopic());
        // The answer depends only on the inbound message id and is one of the inputs to the order
        // number calculation.
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(receivedMessage.getInboundMessageId());
        FileType messageType = DocumentHelper.identifyFileType(receivedMessage.getPayload());
        // The payload is passed as a method reference rather than as bytes, so whether and when to
        // read it is left to the helper.
        String orderNumber = OrderNumberHelper.calculateOrderNumberForEventMesh(
            testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
            messageType,
            receivedMessage.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            receivedMessage::getPayload
        );
        // This hash serves both as the receiver hash in the search and as the hash stored on a
        // newly created unexpected result.
        String messageHash = Message.buildHashFromAdditionalData(messageAdditionalData);

        TestRunResult testRunResult = findMatchingTestRunResult(receivedMessage, messageHash, orderNumber, organizationId);
        // No match means the message was not expected, so a new result is built. For a match, only
        // the trace message properties are copied over the stored additional data, and the status
        // becomes RECEIVED.
        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(receivedMessage, organizationId, messageAdditionalData, testRun, messageHash, orderNumber);
        } else {
            Message.AdditionalData existingAdditionalData = testRunResult.getDeserializedAdditionalData();
            existingAdditionalData.setSerializedTraceMessageProperties(messageAdditionalData.getSerializedTraceMessageProperties());
            testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
        }
        // Must run after the additional data has been changed above, because it serializes that
        // data into the result before it is saved.
        updateCommonTestRunResultFields(testRunResult, receivedMessage);

        BlobStoreEntry payloadEntry = createPayloadEntryForTestRunResult(testRun, testRunResult, receivedMessage.getPayload(), messageType, false, organizationId);

        // The insert has to come before setPayloadId so that the generated id exists.
        blobStoreEntryDao.insert(payloadEntry);
        testRunResult.setPayloadId(payloadEntry.getId());
        testRunResult.setMessageType(messageType);

        insertOrUpdateTestRunResult(organizationId, testRunResult);

        // The id is read only after the insert or update, so a new unexpected result already
        // carries its database id here.
        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());

        sendTestRunResultToComparisonRoute(testRunResult);
        return testRunResult;
    }

    private Message.AdditionalData buildMessageAdditionalData(String topicName) {
        Message.AdditionalData additionalData = new Message.AdditionalData();
        additionalData.setSourceSystemPlatform(Platform.CPI);
        additionalData.setTopicName(topicName);

        return additionalData;
    }

    /**
     * Returns the first result the DAO returns for the test run, inbound message id and receiver
     * hash, or null if there is none. A blank order number adds no order filter, so in that case
     * any order number matches.
     */
    private TestRunResult findMatchingTestRunResult(EventMeshReceivedMessage receivedMessage, String messageHash, String orderNumber, String organizationId) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(receivedMessage.getTestRunId()));
        if (StringUtils.isNotBlank(orderNumber)) {
            testRunResultSearchCriteria.setOrderNumber(orderNumber);
        }
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(messageHash);

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        if (CollectionUtils.isEmpty(testRunResults)) {
            return null;
        }

        return testRunResults.get(0);
    }

    private void updateCommonTestRunResultFields(TestRunResult testRunResult, EventMeshReceivedMessage receivedMessage) {
        // Serializing first writes the in-memory additional data changes into the stored form
        // before the plain fields below are set; duration is always 0 and the receiving date is
        // the current time.
        testRunResult.serializeAdditionalData();

        testRunResult.setProcessingType(ProcessingType.UNDEFINED);
        testRunResult.setReceivingDate(new Date());
        testRunResult.setDuration(0);
        testRunResult.setStage(MessageProcessingStage.NONE);
        testRunResult.setExternalId(receivedMessage.getExternalId());
    }
}
