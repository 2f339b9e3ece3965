/*
 * Turns platform messages into stored recordings or test run results. A message arrives either as
 * a header map with a byte payload or as a StoredMessage with metadata. validateMessageHeaders
 * checks required headers and rejects a message whose hash of messageId and stage is already
 * stored. transform maps either input onto a ProReceivedMessage, and handleMessage routes it by
 * type. Recorded and baseline messages become a Message with a payload blob, persisted on request.
 * Testing results are matched to an expected TestRunResult through several hash searches, or
 * stored as an unexpected result; either way the payload is stored and the result goes to the
 * comparison route.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.ScenarioMappingService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.garravan.irt.testing.polling.MessageEntriesCache;
import com.hazelcast.core.HazelcastInstance;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.Headers;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Processor that is called when each message is received
 */
@Component
@Slf4j
public class ProMessageHandler extends MessageHandler<ProReceivedMessage> {

    private final RecordingRequestMapper recordingRequestMapper;
    private final TestRunMapper testRunMapper;
    private final AgentMapper agentMapper;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final ScenarioMappingService scenarioMappingService;
    /**
     * Bound to irt.testing.use-only-alphanumeric-order-numbers, default false; its only use is as
     * an input to OrderNumberHelper.calculateOrderNumber when a testing result's order number is
     * computed.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Used only to reach the cluster map "jmsConnectionTestResults" in
     * handleIntegrationTestMessage.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Told about each persisted recorded message whose additional data carries an external id, so
     * that id is marked as persisted.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Dependencies shared with the generic handling (blob store, messages, results, runs,
     * encoding, audit, Camel producer) go to MessageHandler; platform-specific ones are kept here.
     */
    public ProMessageHandler(MessageDao messageDao,
                             MessageDataService messageDataService,
                             AuditService auditService,
                             BlobStoreEntryDao blobStoreEntryDao,
                             RecordingRequestMapper recordingRequestMapper,
                             TestRunMapper testRunMapper,
                             AgentMapper agentMapper,
                             TestRunResultDao testRunResultDao,
                             MessageRunDao messageRunDao,
                             AdapterMessageMonitorClient adapterMessageMonitorClient,
                             ScenarioMappingService scenarioMappingService,
                             EncodingDeterminationService encodingDeterminationService,
                             @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                             HazelcastInstance hazelcastInstance,
                             ProducerTemplate producerTemplate,
                             MessageEntriesCache messageEntriesCache) {
        super(blobStoreEntryDao, messageDao, testRunResultDao, messageRunDao, messageDataService, encodingDeterminationService, auditService, producerTemplate);
        this.recordingRequestMapper = recordingRequestMapper;
        this.testRunMapper = testRunMapper;
        this.agentMapper = agentMapper;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.scenarioMappingService = scenarioMappingService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.hazelcastInstance = hazelcastInstance;
        this.messageEntriesCache = messageEntriesCache;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Must run before transform on the header path: it checks required headers, then looks for a
     * record stored under the same external id hash. It returns the payload unchanged, so a route
     * can chain it in front of the transform step.
     */
    public byte[] validateMessageHeaders(@Headers Map<String, Object> headers, byte[] message) {
        log.debug("#validateMessageHeaders(@Headers Map<String, Object> headers, byte[] message): {}", headers);
        // Spring Assert throws IllegalArgumentException for a blank header; any RuntimeException
        // from validate becomes an ApplicationException carrying the assert text, e.g. "Received
        // message is not valid: Stage parameter is blank.".
        try {
            validate(headers);
        } catch (RuntimeException ex) {
            throw new ApplicationException("Received message is not valid: " + ex.getMessage());
        }
        // This is the same hash transform stores as the external id. A second delivery with the
        // same messageId and stage is rejected, but the same messageId at another stage gets
        // another hash and passes.
        String messageExternalIdHash = buildMessageExternalIdHash(headers);
        if (CollectionUtils.isNotEmpty(messageDao.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash))) {
            throw new ApplicationException(String.format("Message with external id %s was already stored in the DB", messageExternalIdHash));
        }
        return message;
    }

    /**
     * Builds a ProReceivedMessage from a Camel header map and the raw body. It expects the headers
     * that validate checks; the type decided here drives the later dispatch in handleMessage.
     */
    public ProReceivedMessage transform(
        @Headers Map<String, Object> headers,
        byte[] message
    ) {
        log.debug("#transform(Map<String, Object> headers, byte[] message): {}", headers);
        ProReceivedMessage receivedMessage = new ProReceivedMessage();
        // Only the exact mode "TEST" yields a testing result; "RECORD" and any other non-blank
        // mode are treated as a recorded message.
        receivedMessage.setType(
            MapUtils.getString(headers, "mode").equals("TEST")
                ? ReceivedMessage.Type.TESTING_RESULT
                : ReceivedMessage.Type.RECORDED_MESSAGE
        );
        receivedMessage.setMessageId(MapUtils.getString(headers, "messageId"));

        receivedMessage.setRefToMessageId(MapUtils.getString(headers, "refToMessageId"));
        receivedMessage.setCorrelationId(MapUtils.getString(headers, "correlationId"));
        receivedMessage.setGroupId(MapUtils.getString(headers, "groupId"));
        receivedMessage.setOutboundGroupId(MapUtils.getString(headers, "outboundGroupId"));
        receivedMessage.setRemotePayloadId(MapUtils.getString(headers, "storedMessageId"));
        receivedMessage.setWebAppId(MapUtils.getString(headers, "webAppId"));
        // Only the first character of the direction header reaches Direction.fromChar; the rest of
        // the value is ignored.
        receivedMessage.setDirection(Direction.fromChar(MapUtils.getString(headers, "direction").charAt(0)));
        // valueOf needs the exact enum constant name, so an unknown objectType header throws
        // IllegalArgumentException here.
        receivedMessage.setObjectType(IntegrationObjectType.valueOf(MapUtils.getString(headers, "objectType")));

        // Processing type is looked up by short name here, while testCaseProcessingType below uses
        // the constant name via valueOf.
        receivedMessage.setProcessingType(ProcessingType.fromShortName(MapUtils.getString(headers, "processingType")));
        receivedMessage.setStage(MessageProcessingStage.fromStageNumber(MapUtils.getString(headers, "stage")));
        receivedMessage.setOrderNum(MapUtils.getString(headers, "orderNum"));
        // JMSTimestamp is read as a string of epoch milliseconds; "1000" gives a Date one second
        // after the Unix epoch. A missing or non-numeric value throws NumberFormatException.
        receivedMessage.setRemoteProcessingDate(new Date(Long.valueOf(MapUtils.getString(headers, "JMSTimestamp")).longValue()));
        receivedMessage.setContentType(MapUtils.getString(headers, "contentType"));

        // Same messageId-plus-stage hash as the duplicate check in validateMessageHeaders, so the
        // stored id and the lookup key agree.
        receivedMessage.setExternalId(buildMessageExternalIdHash(headers));

        // Party and component values pass through IrtUtils.trimStringAndReturnNullIfBlank before
        // the sender ID is built; fromParty is not a required header, while fromService is.
        receivedMessage.setFrom(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "fromParty")))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "fromService")))
                .build()
        );

        receivedMessage.setInterfaceInfo(
            DesignObjectID.builder()
                .name(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "interfaceName")))
                .namespace(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "interfaceNamespace")))
                .build()
        );

        receivedMessage.setTo(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "toParty")))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "toService")))
                .build()
        );

        receivedMessage.setDynamicConfiguration(MapUtils.getString(headers, "dynamicConfiguration"));

        // A null or zero-length body leaves the payload unset; only a body with at least one byte
        // is attached.
        if (message != null && ArrayUtils.isNotEmpty(message)) {
            receivedMessage.setPayload(message);
        }

        // Only the branch matching the type reads the mode-specific headers; RECORDED_MESSAGE may
        // still be switched to a baseline type inside its branch.
        switch (receivedMessage.getType()) {
            case RECORDED_MESSAGE:
                String recordingRequestId = MapUtils.getString(headers, "recordingRequestId");
                receivedMessage.setRecordingRequestId(recordingRequestId);
                // A recording request linked to a test run marks this recording as a baseline test
                // case result. The type changes and the run id is copied, and
                // processRecordedMessage later stores such a message as temporary.
                RecordingRequest recordingRequest = this.recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
                if (recordingRequest != null && recordingRequest.getTestRunId() != null) {
                    receivedMessage.setTestRunId(recordingRequest.getTestRunId());
                    receivedMessage.setType(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT);
                }
                break;
            case TESTING_RESULT:
                receivedMessage.setTestCaseProcessingType(ProcessingType.valueOf(MapUtils.getString(headers, "testCaseProcessingType")));
                receivedMessage.setTestRunId(MapUtils.getString(headers, "testRunId"));
                receivedMessage.setInboundMessageId(MapUtils.getString(headers, "inboundMessageId"));
                // MapUtils.getLongValue yields 0 when runDuration is missing or not convertible.
                // The boolean flags below yield false in the same case.
                receivedMessage.setRunDuration(MapUtils.getLongValue(headers, "runDuration"));
                receivedMessage.setStopMessageAfterTesting(MapUtils.getBooleanValue(headers, "stopMessageAfterTesting"));
                receivedMessage.setCancelMessage(MapUtils.getBooleanValue(headers, "cancelMessage"));
                break;
            default:
                break;
        }
        return receivedMessage;
    }

    /**
     * Builds a ProReceivedMessage from a StoredMessage using the same metadata keys as the header
     * variant. It differs in three ways: the remote date is the stored creation date, an empty
     * payload is still attached, and runDuration is parsed strictly.
     */
    public ProReceivedMessage transform(
        StoredMessage storedMessage
    ) {
        log.debug("#transform(StoredMessage storedMessage): {}", storedMessage);
        ProReceivedMessage receivedMessage = new ProReceivedMessage();

        // Every field below is read from this metadata map; a StoredMessage without metadata
        // cannot be transformed.
        Map<String, String> storedMessageMetadata = storedMessage.getMetadata().getValues();

        String messageExternalId = storedMessageMetadata.get("messageId");
        String stage = storedMessageMetadata.get("stage");

        receivedMessage.setType(
            MapUtils.getString(storedMessageMetadata, "mode").equals("TEST")
                ? ReceivedMessage.Type.TESTING_RESULT
                : ReceivedMessage.Type.RECORDED_MESSAGE
        );
        receivedMessage.setMessageId(messageExternalId);

        receivedMessage.setRefToMessageId(storedMessageMetadata.get("refToMessageId"));
        receivedMessage.setCorrelationId(storedMessageMetadata.get("correlationId"));
        receivedMessage.setGroupId(storedMessageMetadata.get("groupId"));
        receivedMessage.setOutboundGroupId(storedMessageMetadata.get("outboundGroupId"));
        receivedMessage.setRemotePayloadId(MapUtils.getString(storedMessageMetadata, "storedMessageId"));
        receivedMessage.setWebAppId(MapUtils.getString(storedMessageMetadata, "webAppId"));
        receivedMessage.setDirection(Direction.fromChar(storedMessageMetadata.get("direction").charAt(0)));
        receivedMessage.setObjectType(IntegrationObjectType.valueOf(storedMessageMetadata.get("objectType")));

        receivedMessage.setProcessingType(ProcessingType.fromShortName(storedMessageMetadata.get("processingType")));
        receivedMessage.setStage(MessageProcessingStage.fromStageNumber(stage));
        receivedMessage.setOrderNum(storedMessageMetadata.get("orderNum"));
        // Unlike the header variant, no JMSTimestamp is parsed; the stored message's own creation
        // date is used.
        receivedMessage.setRemoteProcessingDate(storedMessage.getCreationDate());
        receivedMessage.setContentType(MapUtils.getString(storedMessage.getMetadata().getValues(), "contentType"));

        // Same hash inputs as the header path (messageId, then stage), so a message delivered both
        // ways maps to one external id.
        receivedMessage.setExternalId(buildMessageExternalIdHash(messageExternalId, stage));

        receivedMessage.setFrom(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("fromParty")))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("fromService")))
                .build()
        );

        receivedMessage.setInterfaceInfo(
            DesignObjectID.builder()
                .name(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("interfaceName")))
                .namespace(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("interfaceNamespace")))
                .build()
        );

        receivedMessage.setTo(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("toParty")))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("toService")))
                .build()
        );

        receivedMessage.setDynamicConfiguration(storedMessageMetadata.get("dynamicConfiguration"));

        // Any non-null payload is attached here, including a zero-length array, unlike the header
        // variant.
        if (storedMessage.getPayload() != null) {
            receivedMessage.setPayload(storedMessage.getPayload());
        }

        switch (receivedMessage.getType()) {
            case RECORDED_MESSAGE:
                String recordingRequestId = storedMessageMetadata.get("recordingRequestId");
                receivedMessage.setRecordingRequestId(recordingRequestId);
                RecordingRequest recordingRequest = this.recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
                if (recordingRequest != null && recordingRequest.getTestRunId() != null) {
                    receivedMessage.setTestRunId(recordingRequest.getTestRunId());
                    receivedMessage.setType(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT);
                }
                break;
            case TESTING_RESULT:
                receivedMessage.setTestCaseProcessingType(ProcessingType.valueOf(storedMessageMetadata.get("testCaseProcessingType")));
                receivedMessage.setTestRunId(storedMessageMetadata.get("testRunId"));
                receivedMessage.setInboundMessageId(storedMessageMetadata.get("inboundMessageId"));
                // Long.parseLong throws NumberFormatException when runDuration is absent, where
                // the header variant falls back to 0. parseBoolean below returns false for null or
                // any text other than "true" ignoring case.
                receivedMessage.setRunDuration(Long.parseLong(storedMessageMetadata.get("runDuration")));
                receivedMessage.setStopMessageAfterTesting(Boolean.parseBoolean(storedMessageMetadata.get("stopMessageAfterTesting")));
                receivedMessage.setCancelMessage(Boolean.parseBoolean(storedMessageMetadata.get("cancelMessage")));
                break;
            default:
                break;
        }
        return receivedMessage;
    }

    /**
     * Camel entry point: organizationId comes from the message header of that name, and the
     * message is always persisted.
     */
    @Override
    @Transactional
    public HandleMessageResult handleMessage(ProReceivedMessage receivedMessage, @Header("organizationId") String organizationId) {
        log.debug("#handleMessage(ProReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        return handleMessage(receivedMessage, organizationId, true);
    }

    @Transactional
    public HandleMessageResult handleMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb) {
        log.debug("#handleMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb): {}, {}, {}", receivedMessage, organizationId, persistInDb);
        try {
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE:
                // Baseline test case results share the recording path; only their temporary flag
                // differs inside processRecordedMessage.
                case BASELINE_TESTCASE_TESTING_RESULT:
                    ProcessRecordedMessageResult processRecordedMessageResult = processRecordedMessage(receivedMessage, organizationId, persistInDb);
                    // null means the recording request was not found; this still reports success,
                    // only without a created message.
                    if (processRecordedMessageResult == null) {
                        return HandleMessageResult.successfulWithoutMessageCreation();
                    } else {
                        return HandleMessageResult.successful(processRecordedMessageResult.getMessage(), processRecordedMessageResult.isPersistedInDb());
                    }
                case TESTING_RESULT:
                    // processTestingResult returns null when no test run or result could be
                    // determined or the result is a repeat; that null is passed on unchanged.
                    return HandleMessageResult.successful(processTestingResult(receivedMessage, organizationId));
                default:
                    throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
        } catch (LicenseException ex) {
            String errorMessage = String.format("License error occurred while message handling. Couldn't handle the message %s: %s", receivedMessage, ExceptionUtils.getMessage(ex));
            log.error(errorMessage);
            return HandleMessageResult.failed(errorMessage);
        } catch (Exception ex) {
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    /**
     * Order matters: the payload blob is inserted before the message data written by
     * updateDataInDB. The cache key is the raw source messageId held in the additional data, not
     * the hash in Message.externalId. Last, the new message id is copied back onto the received
     * message.
     */
    @Transactional
    public void persistRecordedMessage(Message message, ReceivedMessage receivedMessage) {
        blobStoreEntryDao.insert(message.getPayloadEntry());
        updateDataInDB(message);
        if (message.getDeserializedAdditionalData().getExternalId() != null) {
            messageEntriesCache.markProcessedAsPersisted(message.getDeserializedAdditionalData().getExternalId());
        }
        receivedMessage.setIrtInsertedEntityId(message.getId());
    }

    /**
     * Completes a JMS receiving test: the testMessage header is the key into the cluster map, and
     * the body is not read. Returns false and logs an error when no test waits under that key.
     */
    public boolean handleIntegrationTestMessage(@Headers Map<String, Object> headers, byte[] message) {
        Map<String, TestConfigurationResultV1.Test> jmsReceivingMessageTests = this.hazelcastInstance.getMap("jmsConnectionTestResults");
        String groupId = MapUtils.getString(headers, "testMessage");
        if (!jmsReceivingMessageTests.containsKey(groupId)) {
            log.error("Error occurred while handling integration test message. Jms receiving message test with group id: " + groupId + " wasn't found");
            return false;
        }
        TestConfigurationResultV1.Test jmsReceivingMessageTest = jmsReceivingMessageTests.get(groupId);
        // The updated entry is put back after the status change, because an object read from a
        // Hazelcast map is a deserialized copy and changing it alone does not update the map.
        jmsReceivingMessageTest.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        jmsReceivingMessageTest.setFinished(true);
        jmsReceivingMessageTests.put(groupId, jmsReceivingMessageTest);
        return true;
    }

    /**
     * Twelve headers must be non-blank for every message. RECORD additionally needs
     * recordingRequestId, and TEST needs testRunId and inboundMessageId. Any other mode passes
     * with only the common checks.
     */
    private void validate(Map<String, Object> headers) {
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "mode")), "Mode parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "messageId")), "Message Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "groupId")), "Group Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "webAppId")), "Web App Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "direction")), "Direction parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "objectType")), "Object Type parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "stage")), "Stage parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "orderNum")), "Order Num parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "processingType")), "Processing Type parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "fromService")), "From Service parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "interfaceName")), "Interface Name parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "interfaceNamespace")), "Interface Namespace parameter is blank.");

        if (MapUtils.getString(headers, "mode").equals("RECORD")) {
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "recordingRequestId")), "Recording Request Id parameter is blank.");
        } else if (MapUtils.getString(headers, "mode").equals("TEST")) {
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "testRunId")), "Test Run Id parameter is blank.");
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "inboundMessageId")), "Inbound Message Id parameter is blank.");
        }
    }

    /**
     * Builds a Message from a recorded or baseline message. The payload is decompressed when
     * flagged, stored as a blob entry, and metadata extracted per the recording configuration.
     * Persisting happens only when persistInDb is true; otherwise the built message is returned
     * unsaved.
     */
    private ProcessRecordedMessageResult processRecordedMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb) throws IOException, LicenseException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        message.setGroupId(receivedMessage.getGroupId());
        message.setOutboundGroupId(receivedMessage.getOutboundGroupId());
        message.setOrderNumber(receivedMessage.getOrderNum());
        message.setObjectType(receivedMessage.getObjectType());
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(receivedMessage.getProcessingType());
        message.setRemotePayloadId(receivedMessage.getRemotePayloadId());
        message.setExternalId(receivedMessage.getExternalId());
        // Creation date is the local handling time, and the remote processing date is the source
        // system's time taken in transform.
        message.setCreationDate(new Date());
        message.setRemoteProcessingDate(receivedMessage.getRemoteProcessingDate());
        message.setCreatedBy("SYSTEM");
        message.setTestWithAggregator(false);
        // Baseline test case results are kept as temporary messages; plain recordings are not.
        if (ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT.equals(receivedMessage.getType())) {
            message.setTempMessage(true);
        } else {
            message.setTempMessage(false);
        }

        // The request is read again here, not reused from transform. When it is missing, the
        // method logs and returns null instead of throwing, so nothing is stored.
        RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
        if (recordingRequest == null) {
            log.error(
                String.format(
                    "Couldn't find recording request with id='%s', message won't be handled. Message: %s.",
                    message.getRecordingRequestId(), message
                )
            );
            return null;
        }
        // The confidential flag is copied from the recording request, so every message of one
        // request shares it.
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());

        byte[] messagePayload = receivedMessage.isNeedToDecompressPayload()
            ? ZipUtils.decompress(receivedMessage.getPayload())
            : receivedMessage.getPayload();
        // The file type found for the payload entry becomes the message type, which in turn picks
        // how the message and partner expressions are evaluated below.
        BlobStoreEntry payloadEntry = createPayloadEntryForMessage(message, messagePayload, organizationId);
        message.setPayloadId(payloadEntry.getId());
        message.setPayloadEntry(payloadEntry);
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());

        Message.AdditionalData messageAdditionalData = new Message.AdditionalData();
        messageAdditionalData.setContentType(receivedMessage.getContentType());
        // The message expression is applied only when this message's direction equals the
        // direction configured for it. For example, a rule set for one direction leaves the
        // Message field unset for messages of the other direction. The partner expression below
        // follows the same rule.
        if (receivedMessage.getDirection().equals(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().messageExpressionDirection())) {
            messageAdditionalData.setMessage(
                DocumentHelper.extractMessageValueFromPayload(
                    message.getMessageType(),
                    recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().messageExpressionValue(),
                    messagePayload
                )
            );
        }
        if (receivedMessage.getDirection().equals(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().partnerExpressionDirection())) {
            messageAdditionalData.setPartner(
                DocumentHelper.extractPartnerValueFromPayload(
                    message.getMessageType(),
                    recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().partnerExpressionValue(),
                    messagePayload
                )
            );
        }
        // The additional data keeps the raw source messageId, while Message.externalId above holds
        // the messageId-plus-stage hash.
        messageAdditionalData.setExternalId(receivedMessage.getMessageId());
        messageAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
        messageAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());
        messageAdditionalData.setFrom(receivedMessage.getFrom());
        messageAdditionalData.setInterfaceInfo(receivedMessage.getInterfaceInfo());
        messageAdditionalData.setTo(receivedMessage.getTo());
        messageAdditionalData.setOperationMapping(receivedMessage.getOperationMapping());
        messageAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
        messageAdditionalData.setAfdStatus(receivedMessage.getStatus());
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));

        if (persistInDb) {
            persistRecordedMessage(message, receivedMessage);
            return ProcessRecordedMessageResult.createForPersistedMessage(message);
        } else {
            return ProcessRecordedMessageResult.createForNotPersistedMessage(message);
        }
    }

    /**
     * Turns a testing result into a TestRunResult. It finds the test run, optionally cancels the
     * source message, and computes a receiver hash and order number. It then searches for the
     * expected result, possibly updating sender or receiver metadata, and marks it received or
     * creates an unexpected result. Finally it stores the payload, saves the result and sends it
     * to comparison.
     */
    private TestRunResult processTestingResult(ProReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        TestRun testRun = null;
        // Without a correlation-id regex, the run named in the message must exist or the result is
        // dropped. With a regex, the run may stay null here and be found later through a matched
        // result.
        if (receivedMessage.getOutboundMessageCorrelationIdRegex() == null) {
            testRun = testRunMapper.getById(receivedMessage.getTestRunId());
            if (testRun == null) {
                log.warn(String.format("Testing Result is received but TestRun with id %s was not found.", receivedMessage.getTestRunId()));
                return null;
            }
        }

        // Cancellation is best effort: a missing agent or any failed remote call is only logged,
        // and processing of the result continues.
        try {
            if (testRun != null && receivedMessage.isCancelMessage()) {
                Agent agentToConnect = this.agentMapper.getById(testRun.getIdOfAgentToConnect());
                if (agentToConnect == null) {
                    throw new ApplicationException(String.format("Agent entity with id %s wasn't found.", testRun.getIdOfAgentToConnect()));
                }
                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agentToConnect);
                cancelMessage(connectionProperties, receivedMessage);
            }
        } catch (Exception ex) {
            log.error("Error occurred while message {} cancellation: {}", receivedMessage.getMessageId(), ExceptionUtils.getMessage(ex));
        }

        // Receiver-side metadata of the incoming message; its hash is the main key for matching
        // the expected result.
        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.PRO);
        receivedTestingResultAdditionalData.setFrom(receivedMessage.getFrom());
        receivedTestingResultAdditionalData.setInterfaceInfo(receivedMessage.getInterfaceInfo());
        receivedTestingResultAdditionalData.setTo(receivedMessage.getTo());
        receivedTestingResultAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
        receivedTestingResultAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());
        receivedTestingResultAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
        receivedTestingResultAdditionalData.setAfdStatus(receivedMessage.getStatus());
        receivedTestingResultAdditionalData.setContentType(receivedMessage.getContentType());
        receivedTestingResultAdditionalData.setMessageKey(receivedMessage.getMessageKey());
        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);

        // Decompression happens here only for type detection and order number; the stored payload
        // entry gets the original bytes plus the decompress flag.
        byte[] messagePayload = receivedMessage.isNeedToDecompressPayload() ? ZipUtils.decompress(receivedMessage.getPayload()) : receivedMessage.getPayload();
        FileType messageType = DocumentHelper.identifyFileType(messagePayload);
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(receivedMessage.getInboundMessageId());
        // The test configuration is passed only when a run is known, otherwise null. The payload
        // is supplied as a lambda, so the helper reads it only if it needs to.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            testRun != null ? testRun.getDeserializedAdditionalData().getUsedTestConfiguration() : null,
            messageType,
            receivedMessage.getOrderNum(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> messagePayload
        );

        TestRunResult testRunResult;
        // For inbound messages whose group metadata is to be initialized automatically, the search
        // ignores the receiver hash (null). The expected result's metadata is then overwritten
        // below, so it may differ from the incoming message.
        if (
            testRun != null
                && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null
                && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())
        ) {
            testRunResult = searchTestRunResult(receivedMessage, organizationId, null, orderNumber);
        } else {
            // The receiver hash narrows the search only when the run is known. When a result is
            // found without a run, the run is loaded from it and its id is written back into the
            // received message.
            testRunResult = searchTestRunResult(receivedMessage, organizationId, testRun != null ? receiverHash : null, orderNumber);
            if (testRun == null && testRunResult != null) {
                testRun = this.testRunMapper.getById(testRunResult.getTestRunId());
                receivedMessage.setTestRunId(testRun.getId());
            }
        }
        // Branches in order: nothing determined, skip; found result is a repeat, skip; no result
        // yet, retry by receiver only; found in an auto-initialized group, overwrite metadata.
        if (testRunResult == null && testRun == null) {
            log.warn("Test run result and test run were not determined, skipping processing of received message: {}", receivedMessage);
            return null;
        } else if (isSkipRepeatedTestRunResult(testRunResult)) {
            log.debug("Skipping repeated received testing result {}.", receivedMessage);
            return null;
        } else if (testRunResult == null) {
            // try to find the test run result by a receiver hash that ignores the sender
            String receiverHashWithoutSender = HashBuilder.init()
                .append("")
                .append("")
                .append(receivedTestingResultAdditionalData.getInterfaceInfo() != null ? receivedTestingResultAdditionalData.getInterfaceInfo().getName() : "")
                .append(receivedTestingResultAdditionalData.getInterfaceInfo() != null ? receivedTestingResultAdditionalData.getInterfaceInfo().getNamespace() : "")
                .append(receivedTestingResultAdditionalData.getTo() != null ? receivedTestingResultAdditionalData.getTo().getPartyID() : "")
                .append(receivedTestingResultAdditionalData.getTo() != null ? receivedTestingResultAdditionalData.getTo().getComponentID() : "")
                .build();
            testRunResult = searchTestRunResult(receivedMessage, organizationId, receiverHashWithoutSender, orderNumber);
            // Here the run is known, because the first branch already handled a null run with a
            // null result. The sender is filled in only when the found result asks for it and has
            // no sender party or component. The expected message gets the same sender after the
            // scenario mapping for the run's test and agent systems.
            if (testRunResult != null
                && testRunResult.getDeserializedAdditionalData().isSenderMetadataNeedsToBeUpdated()
                && (
                testRunResult.getDeserializedAdditionalData().getFrom() == null
                    || (
                    StringUtils.isEmpty(testRunResult.getDeserializedAdditionalData().getFrom().getComponentID())
                        && StringUtils.isEmpty(testRunResult.getDeserializedAdditionalData().getFrom().getPartyID())
                )
            )
            ) {
                testRunResult.getDeserializedAdditionalData().setFrom(receivedTestingResultAdditionalData.getFrom());
                testRunResult.getDeserializedAdditionalData().setSenderMetadataNeedsToBeUpdated(false);
                testRunResult.serializeAdditionalData();
                Message message = messageDao.selectById(testRunResult.getExpectedMessageId());
                CommunicationComponentID messageFrom = CommunicationComponentID.builder()
                    .partyID(receivedTestingResultAdditionalData.getFrom().getPartyID())
                    .componentID(receivedTestingResultAdditionalData.getFrom().getComponentID())
                    .build();
                ScenarioMapping scenarioMapping = this.scenarioMappingService.getScenarioMapping(testRunResult.getOrganizationId(), false);
                ScenarioMappingHelper.applyMappingForCommunicationComponentId(messageFrom, scenarioMapping, testRun.getTestSystemId(), testRun.getAgentSystemId());
                message.getDeserializedAdditionalData().setFrom(messageFrom);
                message.getDeserializedAdditionalData().setSenderMetadataNeedsToBeUpdated(false);
                message.serializeAdditionalData();
                this.messageDataService.insertOrUpdateByMessageAdditionalData(message);
                messageDao.update(message);
            }
        } else if (
            testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null
                && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())
        ) {
            testRunResult.getDeserializedAdditionalData().setFrom(receivedTestingResultAdditionalData.getFrom());
            testRunResult.getDeserializedAdditionalData().setInterfaceInfo(receivedTestingResultAdditionalData.getInterfaceInfo());
            testRunResult.getDeserializedAdditionalData().setTo(receivedTestingResultAdditionalData.getTo());
            testRunResult.serializeAdditionalData();
            Message message = messageDao.selectById(testRunResult.getExpectedMessageId());

            message.getDeserializedAdditionalData().setFrom(testRunResult.getDeserializedAdditionalData().getFrom());
            message.getDeserializedAdditionalData().setInterfaceInfo(testRunResult.getDeserializedAdditionalData().getInterfaceInfo());
            message.getDeserializedAdditionalData().setTo(testRunResult.getDeserializedAdditionalData().getTo());
            message.serializeAdditionalData();
            this.messageDataService.insertOrUpdateByMessageAdditionalData(message);
            messageDao.update(message);
        }

        // No match yields an unexpected result built with the receiver hash and order number. A
        // match is set to RECEIVED and gets this delivery's runtime metadata.
        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(receivedMessage, organizationId, receivedTestingResultAdditionalData, testRun, receiverHash, orderNumber);
        } else {
            testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
            Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
            foundTestRunResultAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
            foundTestRunResultAdditionalData.setAfdStatus(receivedMessage.getStatus());
            foundTestRunResultAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
            foundTestRunResultAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());
            foundTestRunResultAdditionalData.setContentType(receivedMessage.getContentType());
            foundTestRunResultAdditionalData.setMessageKey(receivedMessage.getMessageKey());
        }
        // The changes above were made on the deserialized additional data; serializing here writes
        // them into the stored form before the insert or update.
        testRunResult.serializeAdditionalData();
        testRunResult.setMessageType(messageType);
        testRunResult.setRemotePayloadId(receivedMessage.getRemotePayloadId());
        testRunResult.setProcessingType(receivedMessage.getProcessingType());
        testRunResult.setReceivingDate(new Date());
        testRunResult.setDuration(receivedMessage.getRunDuration().intValue());
        testRunResult.setExternalId(receivedMessage.getExternalId());
        testRunResult.setExternalMessageId(receivedMessage.getMessageId());

        // The entry is built from the possibly compressed payload plus the decompress flag, and it
        // is inserted before the result so the result can reference its id.
        BlobStoreEntry payloadEntry = createPayloadEntryForTestRunResult(
            testRun, testRunResult, receivedMessage.getPayload(), messageType, receivedMessage.isNeedToDecompressPayload(), organizationId
        );
        blobStoreEntryDao.insert(payloadEntry);
        testRunResult.setPayloadId(payloadEntry.getId());

        insertOrUpdateTestRunResult(organizationId, testRunResult);

        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());
        // The unexpected flag is derived from the final status, so a matched result (RECEIVED) is
        // never flagged.
        receivedMessage.setUnexpectedTestRunResult(testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED));

        // Comparison is triggered only after the result has been inserted or updated.
        sendTestRunResultToComparisonRoute(testRunResult);

        return testRunResult;
    }

    /**
     * Search criteria: organization, the single test run id when known (otherwise no run filter),
     * inbound message id, stage, order number and a receiver hash that may be null. The inherited
     * defineTestRunResult picks the result from these criteria.
     */
    private TestRunResult searchTestRunResult(ProReceivedMessage receivedMessage, String organizationId, String receiverHash, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(receivedMessage.getTestRunId() != null ? Collections.singletonList(receivedMessage.getTestRunId()) : null);
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(orderNumber);
        testRunResultSearchCriteria.setStage(receivedMessage.getStage());
        return defineTestRunResult(receivedMessage, receiverHash, orderNumber, testRunResultSearchCriteria);
    }

    /**
     * Header values are cast straight to String, so a header of another type fails here with
     * ClassCastException.
     */
    private String buildMessageExternalIdHash(Map<String, Object> headers) {
        String messageExternalId = (String) headers.get("messageId");
        String stage = (String) headers.get("stage");
        return buildMessageExternalIdHash(messageExternalId, stage);
    }

    /**
     * The hash is built from messageId and then stage; the same messageId at two stages yields two
     * distinct external ids.
     */
    private String buildMessageExternalIdHash(String messageExternalId, String stage) {
        return HashBuilder.init()
            .append(messageExternalId)
            .append(stage)
            .build();
    }

    /**
     * Cancels the source message on the platform. It looks the message up by id through the
     * adapter message monitor and takes the first hit's message key. Exactly-once-in-order
     * messages are failed instead of cancelled. Every missing piece or unsuccessful result throws
     * ApplicationException.
     */
    private void cancelMessage(ConnectionProperties properties, ProReceivedMessage proReceivedMessage) {
        String messageId = proReceivedMessage.getMessageId();
        List<String> messageIds = new ArrayList<>();
        messageIds.add(messageId);

        MessageSearchReturnValue messageSearchReturnValueResponse = this.adapterMessageMonitorClient.getMessagesByIDs(properties, messageIds);
        if (messageSearchReturnValueResponse == null) {
            throw new ApplicationException(String.format("Getting message by id %s is finished with unexpected error: WS response is null.", messageId));
        }
        JAXBElement<ArrayOfAdapterFrameworkData> elementList = messageSearchReturnValueResponse.getList();
        if (elementList == null) {
            throw new ApplicationException(String.format("Getting message by id %s is finished with unexpected error: WS response is empty.", messageId));
        }
        ArrayOfAdapterFrameworkData arrayOfAdapterFrameworkData = elementList.getValue();
        if (arrayOfAdapterFrameworkData == null || arrayOfAdapterFrameworkData.getAdapterFrameworkData().isEmpty()) {
            throw new ApplicationException(String.format("Getting message by id %s is finished with error: message wasn't found.", messageId));
        }
        // Only the first returned entry is used when several match the id.
        AdapterFrameworkData adapterFrameworkData = arrayOfAdapterFrameworkData.getAdapterFrameworkData().get(0);
        JAXBElement<String> elementMessageKey = adapterFrameworkData.getMessageKey();
        if (elementMessageKey == null || StringUtils.isBlank(elementMessageKey.getValue())) {
            throw new ApplicationException(String.format("Getting message by id %s is finished with error: message was found, but message key is empty.", messageId));
        }
        String messageKey = elementMessageKey.getValue();

        AdminActionResult adminActionResult;
        if (ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(proReceivedMessage.getProcessingType())) {
            adminActionResult = failEoioMessage(properties, messageId, messageKey);
        } else {
            adminActionResult = cancelMessage(properties, messageId, messageKey);
        }

        // A failed result is reported with its code and text; a missing code or text becomes an
        // empty string in the message.
        if (!adminActionResult.isSuccessful()) {
            JAXBElement<String> elementResultCode = adminActionResult.getResultCode();
            JAXBElement<String> elementResultText = adminActionResult.getResultText();
            String resultCode = elementResultCode != null ? elementResultCode.getValue() : "";
            String resultText = elementResultText != null ? elementResultText.getValue() : "";
            throw new ApplicationException(String.format("Message cancellation (id: %s, key: %s) is finished. Result Code: %s. Result text: %s.", messageId, messageKey, resultCode, resultText));
        }
    }

    /**
     * Sends a cancel request for one message key and returns the first action result; a missing or
     * empty result list throws ApplicationException.
     */
    private AdminActionResult cancelMessage(ConnectionProperties properties, String messageId, String messageKey) {
        ArrayList<String> messageKeys = new ArrayList<>();
        messageKeys.add(messageKey);
        AdminActionResultMap adminActionResultMapResponse = this.adapterMessageMonitorClient.cancelMessages(properties, messageKeys);
        JAXBElement<ArrayOfAdminActionResult> elementResultList = adminActionResultMapResponse.getResultList();
        if (elementResultList == null) {
            throw new ApplicationException(String.format("Message cancellation (id: %s, key: %s) is finished with unexpected error: WS response is null.", messageId, messageKey));
        }
        ArrayOfAdminActionResult arrayOfAdminActionResult = elementResultList.getValue();
        if (arrayOfAdminActionResult == null || arrayOfAdminActionResult.getAdminActionResult().isEmpty()) {
            throw new ApplicationException(String.format("Message cancellation (id: %s, key: %s) is finished with unexpected error: WS response is empty.", messageId, messageKey));
        }
        return arrayOfAdminActionResult.getAdminActionResult().get(0);
    }

    /**
     * Fails an exactly-once-in-order message by key; a null response throws ApplicationException,
     * otherwise the caller checks whether it succeeded.
     */
    private AdminActionResult failEoioMessage(ConnectionProperties properties, String messageId, String messageKey) {
        AdminActionResult adminActionResult = this.adapterMessageMonitorClient.failEoioMessage(properties, messageKey);
        if (adminActionResult == null) {
            throw new ApplicationException(String.format("Eoio message failing (id: %s, key: %s) is finished with unexpected error: WS response is null.", messageId, messageKey));
        }
        return adminActionResult;
    }

    /**
     * Pairs the built message with whether it was persisted, so handleMessage can report both
     * through HandleMessageResult.successful.
     */
    @AllArgsConstructor
    @Getter
    private static class ProcessRecordedMessageResult {

        private final Message message;
        private final boolean persistedInDb;

        public static ProcessRecordedMessageResult createForPersistedMessage(Message message) {
            return new ProcessRecordedMessageResult(message, true);
        }

        public static ProcessRecordedMessageResult createForNotPersistedMessage(Message message) {
            return new ProcessRecordedMessageResult(message, false);
        }
    }
}
