/*
 * Stores messages that come from API management proxy testing for an organization. handleMessage
 * dispatches on the message type. Recorded messages and baseline test case results become a new
 * Message whose payload is kept in blob storage. Testing results are matched to a stored
 * TestRunResult by test run id and inbound message id, or created as unexpected when no match
 * exists, and are then sent on for comparison. Both paths turn the received headers into
 * serialized trace message properties through initMessageHeaders. Any exception, an unknown type
 * included, becomes a failed HandleMessageResult instead of propagating.
 */
package com.garravan.irt.service.apiproxytesting;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.apiproxytesting.dto.ApiManagementReceivedMessage;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApiManagementMessageHandler extends MessageHandler<ApiManagementReceivedMessage> {


    public ApiManagementMessageHandler(MessageDao messageDao,
                                       TestRunResultDao testRunResultDao,
                                       MessageRunDao messageRunDao,
                                       BlobStoreEntryDao blobStoreEntryDao,
                                       MessageDataService messageDataService,
                                       AuditService auditService,
                                       EncodingDeterminationService encodingDeterminationService,
                                       ProducerTemplate producerTemplate) {
        // The base class takes the same dependencies in a different order from this constructor's
        // parameters, so any new dependency must go into the matching base position.
        super(blobStoreEntryDao, messageDao, testRunResultDao, messageRunDao,
            messageDataService, encodingDeterminationService, auditService, producerTemplate);
    }

    @Override
    public HandleMessageResult handleMessage(ApiManagementReceivedMessage receivedMessage, String organizationId) {
        log.debug("#handleMessage(ApiManagementReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        try {
            HandleMessageResult result;
            // RECORDED_MESSAGE and BASELINE_TESTCASE_TESTING_RESULT fall through to the same
            // branch and pass true as the extra argument, while TESTING_RESULT uses the
            // one-argument form.
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE:
                case BASELINE_TESTCASE_TESTING_RESULT:
                    result = HandleMessageResult.successful(
                        processRecordedMessage(receivedMessage, organizationId), true
                    );
                    break;
                case TESTING_RESULT:
                    result = HandleMessageResult.successful(
                        processTestingResult(receivedMessage, organizationId)
                    );
                    break;
                default:
                    // Thrown inside the try block, so it is caught below and reported as a failed
                    // result like any other error.
                    throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
            return result;
        } catch (Exception ex) {
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    private Message processRecordedMessage(ApiManagementReceivedMessage receivedMessage,
                                           String organizationId) throws IOException {
        // One Date instance is used for both the creation date and the remote processing date, so
        // the two are equal.
        Date date = new Date();
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        message.setGroupId(receivedMessage.getGroupId());
        // The order number is always "1", the same value the testing result path passes when it
        // creates an unexpected result.
        message.setOrderNumber("1");
        message.setObjectType(IntegrationObjectType.API_PROXY);
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(ProcessingType.UNDEFINED);
        message.setCreationDate(date);
        message.setRemoteProcessingDate(date);
        message.setCreatedBy("SYSTEM");
        message.setHasConfidentialData(receivedMessage.getRecordingRequest().isHasConfidentialData());

        byte[] payload = receivedMessage.getPayload();
        // The entry is inserted before its id is read, so the message refers to the stored
        // payload.
        BlobStoreEntry payloadEntry = createPayloadEntryForMessage(message, payload, organizationId);
        blobStoreEntryDao.insert(payloadEntry);
        message.setPayloadId(payloadEntry.getId());
        // The message type is taken from the file type kept in the payload entry's additional
        // data, not detected again here.
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.API_MANAGEMENT);
        // The headers are serialized into the message's additional data before updateDataInDB, so
        // they are saved with the message.
        initMessageHeaders(receivedMessage, message.getDeserializedAdditionalData());
        updateDataInDB(message);
        return message;
    }

    private TestRunResult processTestingResult(ApiManagementReceivedMessage receivedMessage,
                                               String organizationId) throws IOException {
        TestRun testRun = receivedMessage.getTestRun();
        // A fresh AdditionalData holding only the platform and the headers is built, so
        // receiverHash depends on nothing else.
        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.API_MANAGEMENT);
        initMessageHeaders(receivedMessage, receivedTestingResultAdditionalData);
        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(receivedMessage.getTestRunId()));
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        // When several results match, only the first one returned is used.
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        TestRunResult testRunResult = null;
        if (CollectionUtils.isNotEmpty(testRunResults)) {
            testRunResult = testRunResults.get(0);
        }
        // A skipped result returns null, which handleMessage still wraps as a successful result.
        if (isSkipRepeatedTestRunResult(testRunResult)) {
            log.debug("Skipping repeated received testing result {}.", receivedMessage);
            return null;
        }

        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(
                receivedMessage, organizationId, receivedTestingResultAdditionalData, testRun, receiverHash, "1"
            );
        } else {
            // A found result is marked RECEIVED and its trace properties are replaced by the new
            // headers; the rest of its additional data is kept.
            testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
            Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
            foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(
                receivedTestingResultAdditionalData.getSerializedTraceMessageProperties()
            );
        }
        FileType messageType = DocumentHelper.identifyFileType(receivedMessage.getPayload());
        // The serialize call comes after the property change above, so that change reaches the
        // serialized form that gets stored.
        testRunResult.serializeAdditionalData();
        testRunResult.setMessageType(messageType);
        testRunResult.setProcessingType(ProcessingType.UNDEFINED);
        testRunResult.setReceivingDate(new Date());
        testRunResult.setDuration(0);

        BlobStoreEntry payloadEntry = createPayloadEntryForTestRunResult(
            testRun, testRunResult, receivedMessage.getPayload(), messageType, false, organizationId
        );
        // The blob is stored first so that the result carries its payloadId when it is inserted or
        // updated.
        blobStoreEntryDao.insert(payloadEntry);
        testRunResult.setPayloadId(payloadEntry.getId());

        // The result is saved before its id is copied to the received message and before it is
        // sent to the comparison route, so the route always gets a stored result.
        insertOrUpdateTestRunResult(organizationId, testRunResult);
        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());
        sendTestRunResultToComparisonRoute(testRunResult);
        return testRunResult;
    }

    private void initMessageHeaders(ApiManagementReceivedMessage receivedMessage,
                                    Message.AdditionalData messageAdditionalData) {
        List<RunStepProperty> runStepProperties = new ArrayList<>();
        // An empty header map yields an empty property list, which is still serialized and
        // overwrites any earlier value.
        for (Map.Entry<String, String> entry : receivedMessage.getHeaders().entrySet()) {
            RunStepProperty runStepProperty = new RunStepProperty();
            runStepProperty.setName(entry.getKey());
            runStepProperty.setValue(entry.getValue());
            runStepProperty.setPropertyType(PropertyType.TRACE_MESSAGE_HEADER);
            runStepProperties.add(runStepProperty);
        }
        messageAdditionalData.setSerializedTraceMessageProperties(
            Message.AdditionalData.serializeTraceMessageProperties(runStepProperties)
        );
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
