/*
 * Turns PI message monitor entries into received-message records for one processing stage each,
 * and loads their payloads through the payload polling processor. Subclasses walk a group and fill
 * a PiMessageGroup. Each stage loader builds a ProReceivedMessage with createMessageDto, passes it
 * to loadMessage and returns the polling result. The caption that selects the logged version comes
 * from defineCaption and the four stage caption fields. Which of messageRun and recordingRequest
 * is set at construction fixes the message type, the ids written on each record and which loads
 * are skipped. Child entries are found through three monitor lookups, each of which drops the
 * searched entry itself.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.ProReceivedMessage;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base of the strategies: it loads the logged versions (captions) of the messages of a group at
 * their stages (1: inbound before the sender mapping, 2: outbound after it, 3: response of a sync
 * service, 4: response after the response mapping) and finds the child message entries of a
 * message. A group is polled either for a test run (its message run) or for a recording request.
 */
abstract class AbstractMessageGroupPollingStrategy implements MessageGroupPollingStrategy {

    /**
     * These statuses count as a payload being present. MESSAGE_ALREADY_EXISTS is included here but
     * is rejected by load1stStageMessageFromAfdIfNecessary.
     */
    private static final List<MessagePollingStatus> LOADED_STATUSES =
        Arrays.asList(MessagePollingStatus.SUCCESSFUL, MessagePollingStatus.DOWNLOADED, MessagePollingStatus.MESSAGE_ALREADY_EXISTS);

    /**
     * When set, the run wins over recordingRequest in createMessageDto and makes both inbound
     * loaders return null. When both are null, records are plain recorded messages with null
     * recording request and test run ids.
     */
    protected final MessageRun messageRun;
    protected final RecordingRequest recordingRequest;
    protected final Agent agent;
    protected final IntegrationObject integrationObject;
    protected final PollingHttpClient pollingHttpClient;
    protected final AdapterMessageMonitorClient adapterMessageMonitorClient;
    protected final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    protected final ProgressLogger progressLogger;
    protected final boolean debugMode;
    /**
     * Derived once in the constructor, so integrationObject must not be null. Its additional data
     * is read again on every load for the scenario processing type.
     */
    protected final ProIntegrationObjectData piObjectData;

    /**
     * Non-final so that subclasses can change the captions. defineCaption and the loaders read
     * them at call time, so a change affects only later loads.
     */
    protected String stage1Caption = "BI";
    protected String stage2Caption = "AM";
    protected String stage3Caption = "VI";
    protected String stage4Caption = "MS";

    protected AbstractMessageGroupPollingStrategy(MessageRun messageRun,
                                                  RecordingRequest recordingRequest,
                                                  Agent agent,
                                                  IntegrationObject integrationObject,
                                                  PollingHttpClient pollingHttpClient,
                                                  AdapterMessageMonitorClient adapterMessageMonitorClient,
                                                  PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
                                                  ProgressLogger progressLogger,
                                                  boolean debugMode) {
        this.messageRun = messageRun;
        this.recordingRequest = recordingRequest;
        this.agent = agent;
        this.integrationObject = integrationObject;
        this.pollingHttpClient = pollingHttpClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.progressLogger = progressLogger;
        this.debugMode = debugMode;
        this.piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
    }

    /**
     * Used for the debug line that loadMessage writes after every payload load.
     */
    protected abstract Logger getLogger();

    /**
     * Whether the versions logged before a REST adapter or a CSV conversion are tried before the
     * standard one of the 2nd stage.
     */
    protected boolean isRecordAdapterPayloadsIfPossible() {
        // Always true at this level; subclasses may override it.
        return true;
    }

    protected boolean isAdapterPayloadExist(MessagePollingResult messagePollingResult) {
        // Null-safe. It is false for a null result and for any status outside LOADED_STATUSES,
        // including a null status.
        return messagePollingResult != null && LOADED_STATUSES.contains(messagePollingResult.getStatus());
    }

    /**
     * A regression test run sent the inbound message itself, so only its results are polled.
     */
    protected boolean isRelatedToRegressionTestRun() {
        // When true, load1stStageMessageFromAfdIfNecessary and
        // load3rdStageAsInboundMessageFromAfdIfNecessary return null without contacting the
        // monitor.
        return messageRun != null;
    }

    /**
     * A baseline test run records its messages through a recording request of the run.
     */
    protected boolean isRelatedToBaselineTestRun() {
        // A recording request without a test run id is a plain recording, so its messages are
        // typed RECORDED_MESSAGE in createMessageDto.
        return recordingRequest != null && recordingRequest.getTestRunId() != null;
    }

    protected String defineCaption(MessageProcessingStage stage, CaptionType captionType) {
        // The switch covers every stage, so adding a stage to the enum breaks compilation here
        // until it is mapped. For example, AFTER_SENDER_MAPPING with REST_ADAPTER gives "REST_"
        // followed by stage2Caption.
        String standardCaption = switch (stage) {
            case BEFORE_SENDER_MAPPING, INBOUND_EDI_XML -> stage1Caption;
            case AFTER_SENDER_MAPPING -> stage2Caption;
            case SYNC_SERVICE_RESPONSE -> stage3Caption;
            case AFTER_RESPONSE_MAPPING -> stage4Caption;
            // NONE yields null, and caption() passes null through, so no prefix is attached.
            case NONE -> null;
        };
        return captionType.caption(standardCaption);
    }

    /**
     * The inbound message of the group; not polled for a regression test run. A group whose
     * inbound message can't be loaded (or was loaded before) is not polled further.
     */
    protected MessagePollingResult load1stStageMessageFromAfdIfNecessary(AdapterFrameworkIrtData rootAfd) {
        if (isRelatedToRegressionTestRun()) {
            return null;
        }
        // The root entry serves as both the message and the root, and is read as INBOUND at
        // BEFORE_SENDER_MAPPING with the standard stage 1 caption.
        MessagePollingResult messagePollingResult = loadMessage(rootAfd, rootAfd, MessageProcessingStage.BEFORE_SENDER_MAPPING, Direction.INBOUND,
            defineCaption(MessageProcessingStage.BEFORE_SENDER_MAPPING, CaptionType.STANDARD), false);
        // Only DOWNLOADED and SUCCESSFUL pass. Any other status, MESSAGE_ALREADY_EXISTS included,
        // throws, and the failed result is attached to the exception.
        if (!MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus()) && !MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())) {
            throw new MessageIsNotDownloadedSuccessfullyException(
                String.format("Inbound message of the message group %s wasn't loaded: %s", rootAfd.getMessageId(), messagePollingResult.getStatus()),
                messagePollingResult
            );
        }
        return messagePollingResult;
    }

    protected MessagePollingResult load2ndStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        // Multi-message splitting stays off unless the three-argument overload is called.
        return load2ndStageMessageFromAfd(afd, rootAfd, false);
    }

    protected MessagePollingResult load2ndStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, boolean splitMultiMessageEnabled) {
        // The split flag is passed unchanged to the payload processor, and the direction is always
        // OUTBOUND.
        return loadMessage(afd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, Direction.OUTBOUND,
            defineCaption(MessageProcessingStage.AFTER_SENDER_MAPPING, CaptionType.STANDARD), splitMultiMessageEnabled);
    }

    /**
     * The response of the sync service, polled only when the recording configuration (or the test
     * configuration of a test run) asks for 3rd stage messages; else null.
     */
    protected MessagePollingResult load3rdStageMessageFromAfdIfNecessary(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        // Returns null without a monitor call when neither configuration asks for 3rd stage
        // messages.
        if (!isNeed3rdStageMessage()) {
            return null;
        }
        return loadMessage(afd, rootAfd, MessageProcessingStage.SYNC_SERVICE_RESPONSE, Direction.OUTBOUND,
            defineCaption(MessageProcessingStage.SYNC_SERVICE_RESPONSE, CaptionType.STANDARD), false);
    }

    /**
     * When a child scenario of a bridge is tested separately, its 3rd stage message is its inbound
     * message; not polled for a regression test run.
     */
    protected MessagePollingResult load3rdStageAsInboundMessageFromAfdIfNecessary(AdapterFrameworkIrtData rootAfd) {
        if (isRelatedToRegressionTestRun()) {
            return null;
        }
        // Reads the root entry INBOUND, but at SYNC_SERVICE_RESPONSE and with the stage 3 caption,
        // so the record carries the stage 3 number and caption.
        return loadMessage(rootAfd, rootAfd, MessageProcessingStage.SYNC_SERVICE_RESPONSE, Direction.INBOUND,
            defineCaption(MessageProcessingStage.SYNC_SERVICE_RESPONSE, CaptionType.STANDARD), false);
    }

    protected MessagePollingResult load4thStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        // Uses the standard stage 4 caption and never splits multi-messages.
        return loadMessage(afd, rootAfd, MessageProcessingStage.AFTER_RESPONSE_MAPPING, Direction.OUTBOUND,
            defineCaption(MessageProcessingStage.AFTER_RESPONSE_MAPPING, CaptionType.STANDARD), false);
    }

    /**
     * Loads the message as it entered the message entry, whatever the 4th stage caption is.
     */
    protected MessagePollingResult load4thStageMessageFromAfdWithoutCaption(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        return loadMessage(afd, rootAfd, MessageProcessingStage.AFTER_RESPONSE_MAPPING, Direction.OUTBOUND, stage1Caption, false);
    }

    /**
     * Builds the message of a message entry at a stage, as the message handler takes it: for a
     * test run a testing result of its message run, else a recorded message of the recording
     * request. Its external id is the hash of the message id and the stage.
     */
    protected ProReceivedMessage createOutboundMessageDto(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, MessageProcessingStage stage, String caption) {
        // The direction is fixed to OUTBOUND, so the interface comes from the receiver side
        // whenever the entry has a receiver interface name.
        return createMessageDto(afd, rootAfd, stage, Direction.OUTBOUND, caption);
    }

    protected List<AdapterFrameworkIrtData> lookupChildAfdsByRefToMessageId(String messageId) {
        // The three lookups differ only in the monitor query. Here the id is the third argument of
        // getMessagesByIDs, while the correlation lookup passes it as the fourth. Every result
        // drops the entry whose id was searched for.
        return toAfds(adapterMessageMonitorClient.getMessagesByIDs(connectionProperties(), null, Collections.singletonList(messageId), null), messageId);
    }

    protected List<AdapterFrameworkIrtData> lookupChildAfdsBySuccessorsCriteria(String messageId) {
        // Queries the monitor for the message with its successors, then removes the message itself
        // from the result.
        return toAfds(adapterMessageMonitorClient.getMessagesWithSuccessors(connectionProperties(), Collections.singletonList(messageId)), messageId);
    }

    protected List<AdapterFrameworkIrtData> lookupChildAfdsByCorrelationId(String messageId) {
        return toAfds(adapterMessageMonitorClient.getMessagesByIDs(connectionProperties(), null, null, Collections.singletonList(messageId)), messageId);
    }

    private MessagePollingResult loadMessage(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, MessageProcessingStage stage,
                                             Direction direction, String caption, boolean splitMultiMessageEnabled) {
        ProReceivedMessage proReceivedMessage = createMessageDto(afd, rootAfd, stage, direction, caption);
        // The processor receives the object's configured processing type, even when it is
        // UNDEFINED. createMessageDto has already put the type resolved from the entry's quality
        // of service on the record, so the two can differ.
        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            proReceivedMessage,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient,
            splitMultiMessageEnabled
        );
        // The processor's result is dereferenced here, so a null return would fail at this point.
        getLogger().debug("Message {} at stage {} ({}): {}", afd.getMessageId(), stage, caption, messagePollingResult.getStatus());
        return messagePollingResult;
    }

    private ProReceivedMessage createMessageDto(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, MessageProcessingStage stage,
                                                Direction direction, String caption) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();
        proReceivedMessage.setMessageId(afd.getMessageId());
        proReceivedMessage.setMessageKey(afd.getMessageKey());
        proReceivedMessage.setRefToMessageId(afd.getReferenceId());
        // The entry's group id is used when present; otherwise the root's group id is inherited,
        // which keeps child records in the root's group.
        proReceivedMessage.setGroupId(afd.getGroupId() != null ? afd.getGroupId() : rootAfd.getGroupId());
        proReceivedMessage.setOutboundGroupId(afd.getOutboundGroupId());
        proReceivedMessage.setDirection(direction);
        proReceivedMessage.setObjectType(integrationObject.getObjectType());
        ProcessingType processingType = piObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
        // For example, a scenario configured as UNDEFINED takes the type derived from this entry's
        // quality of service value, while any other configured type is used as is.
        proReceivedMessage.setProcessingType(ProcessingType.UNDEFINED.equals(processingType)
            ? IntegrationDirectoryUtils.getProcessingTypeByQosPropertyValue(afd.getQualityOfService()) : processingType);
        proReceivedMessage.setStage(stage);
        proReceivedMessage.setOrderNum("1");
        proReceivedMessage.setRemoteProcessingDate(afd.getStartTime());
        // The hash input is the message id plus the stage number. One entry loaded at stages 2 and
        // 4 therefore gets different inputs and different external ids.
        proReceivedMessage.setExternalId(HashBuilder.init().append(afd.getMessageId()).append(stage.getStageNumber()).build());
        proReceivedMessage.setFrom(CommunicationComponentID.builder().partyID(afd.getSenderParty()).componentID(afd.getSenderName()).build());
        // For INBOUND, or when the entry has no receiver interface name, both name and namespace
        // come from the sender interface. Otherwise both come from the receiver interface, so the
        // pair always comes from one side.
        proReceivedMessage.setInterfaceInfo(DesignObjectID.builder()
            .name(Direction.INBOUND.equals(direction) || afd.getReceiverInterfaceName() == null ? afd.getSenderInterfaceName() : afd.getReceiverInterfaceName())
            .namespace(Direction.INBOUND.equals(direction) || afd.getReceiverInterfaceName() == null ? afd.getSenderInterfaceNamespace() : afd.getReceiverInterfaceNamespace())
            .build());
        proReceivedMessage.setTo(CommunicationComponentID.builder().partyID(afd.getReceiverParty()).componentID(afd.getReceiverName()).build());
        proReceivedMessage.setCaption(caption);
        // The caption doubles as the version, so the chosen logged version is recorded twice.
        proReceivedMessage.setVersion(caption);
        proReceivedMessage.setStatus(afd.getStatus());
        proReceivedMessage.setNeedToDecompressPayload(false);
        // A message run takes precedence: the record becomes a testing result tied to the run, and
        // the recording request is ignored even when it is set.
        if (messageRun != null) {
            proReceivedMessage.setType(ReceivedMessage.Type.TESTING_RESULT);
            proReceivedMessage.setTestRunId(messageRun.getTestRunId());
            proReceivedMessage.setInboundMessageId(messageRun.getInboundMessageId());
            proReceivedMessage.setTestCaseProcessingType(proReceivedMessage.getProcessingType());
            // Milliseconds from the run date to the entry's start time. For example, a run date at
            // 10:00:00.000 and a start at 10:00:02.500 give 2500. A start before the run date is
            // clamped to 0, and a missing date gives 0.
            proReceivedMessage.setRunDuration(afd.getStartTime() != null && messageRun.getRunDate() != null
                ? Math.max(0, afd.getStartTime().getTime() - messageRun.getRunDate().getTime()) : 0L);
        } else {
            proReceivedMessage.setType(isRelatedToBaselineTestRun() ? ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE);
            // Without a recording request, both ids stay null.
            proReceivedMessage.setRecordingRequestId(recordingRequest != null ? recordingRequest.getId() : null);
            proReceivedMessage.setTestRunId(recordingRequest != null ? recordingRequest.getTestRunId() : null);
        }
        return proReceivedMessage;
    }

    private boolean isNeed3rdStageMessage() {
        // When a recording request is present, only its recording configuration decides. The test
        // configuration is not consulted, even if the recording configuration is null.
        if (recordingRequest != null) {
            IntegrationObject.RecordingConfiguration recordingConfiguration = recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();
            return recordingConfiguration != null && recordingConfiguration.isRecord3rdStageMessage();
        }
        // Without a recording request, the object's test configuration decides, and a missing
        // configuration means no 3rd stage.
        return integrationObject.getTestConfiguration() != null && integrationObject.getTestConfiguration().isTest3rdStageMessageInBaselineTestCases();
    }

    private ConnectionProperties connectionProperties() {
        return IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
    }

    private static List<AdapterFrameworkIrtData> toAfds(MessageSearchReturnValue messageSearchReturnValue, String messageIdToLeaveOut) {
        // Entries with the searched id are removed; entries with a null message id are kept.
        // messageIdToLeaveOut must not be null because equals is called on it.
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messageSearchReturnValue).stream()
            .filter(afd -> !messageIdToLeaveOut.equals(afd.getMessageId()))
            .toList();
    }
}
