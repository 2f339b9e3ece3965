/*
 * Adds shared steps for asynchronous message-group polling on top of the base strategy: loading
 * the second-stage (after sender mapping) outbound payload from a root AFD entry, loading the
 * inbound EDI XML payload, and loading second-stage payloads from selected child AFD entries.
 * Subclasses call these helpers from their own group polling and collect the returned results. The
 * splitMultiMessageEnabled flag, set once at construction, is passed into second-stage payload
 * loading. It also decides whether splitAndPersistOutboundResultsIfSplitMultiMessageEnabled splits
 * the collected results and persists them for the agent.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.ProReceivedMessage;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.MultiMessageSplitter;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

abstract class AbstractAsyncMessageGroupPollingStrategy extends AbstractMessageGroupPollingStrategy {

    private final MultiMessageSplitter multiMessageSplitter;
    /**
     * When false, results pass through unsplit and nothing is persisted by the split step; the
     * second-stage payload loaders also receive this value.
     */
    private boolean splitMultiMessageEnabled;

    protected AbstractAsyncMessageGroupPollingStrategy(MessageRun messageRun,
                                                       RecordingRequest recordingRequest,
                                                       Agent agent,
                                                       IntegrationObject integrationObject,
                                                       PollingHttpClient pollingHttpClient,
                                                       AdapterMessageMonitorClient adapterMessageMonitorClient,
                                                       PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
                                                       ProgressLogger progressLogger,
                                                       MultiMessageSplitter multiMessageSplitter,
                                                       boolean debugMode,
                                                       boolean splitMultiMessageEnabled) {
        super(
            messageRun,
            recordingRequest,
            agent,
            integrationObject,
            pollingHttpClient,
            adapterMessageMonitorClient,
            piMessagePayloadPollingProcessor,
            progressLogger,
            debugMode
        );
        this.splitMultiMessageEnabled = splitMultiMessageEnabled;
        this.multiMessageSplitter = multiMessageSplitter;
    }

    /**
     * When disabled, the input list itself is returned untouched. When enabled, the splitter may
     * turn one result into several, and the whole split list is persisted for the agent before it
     * is returned, so callers must keep the returned list rather than their input.
     */
    public List<MessagePollingResult> splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(List<MessagePollingResult> messagePollingResults) {
        if (!splitMultiMessageEnabled) {
            return messagePollingResults;
        }
        List<MessagePollingResult> splitResults = multiMessageSplitter.splitMessagePollingResultsIfNeeded(messagePollingResults);
        piMessagePayloadPollingProcessor.persistMessageFromResults(splitResults, agent);
        return splitResults;
    }

    /**
     * Passes the single-argument loader as a method reference, so an override of that loader in a
     * subclass is the one applied after the skip check.
     */
    protected MessagePollingResult load2ndStageOutboundMessageFromRootAfdIfNeeds(AdapterFrameworkIrtData rootAfd) {
        return load2ndStageOutboundMessageFromRootAfdInternal(rootAfd, this::load2ndStageOutboundMessageFromRootAfd);
    }

    private MessagePollingResult load2ndStageOutboundMessageFromRootAfdInternal(
        AdapterFrameworkIrtData rootAfd,
        Function<AdapterFrameworkIrtData, MessagePollingResult> load2ndStageOutboundMessageFromRootAfdFunction) {
        // Skipping happens only when messages are not retrieved through the PI message log and the
        // AFD's receiver is null or equals the scenario header's receiver component ID; for
        // example, receiver "X" on both sides gives skip = true, while PI message log mode never
        // skips.
        boolean skip = !ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isPiMessageLog()
            && (rootAfd.getReceiverName() == null || rootAfd.getReceiverName().equals(piObjectData.getHeader().getReceiverComponentID()));
        if (skip) {
            getLogger().debug(
                "2nd stage outbound message payload won't be checked on root AFD entry {} (id: {}) because AFD either doesn't have " +
                    "receiver or it's equal to virtual receiver of scenario",
                rootAfd.getCompressedMessageInterface(),
                rootAfd.getMessageId()
            );
            // No payload is requested here; callers see NO_NEED_TO_DOWNLOAD, which is not one of
            // the statuses the EDI splitter strategy treats as a found payload.
            return MessagePollingResult.builder()
                .messageInterface(rootAfd.getCompressedMessageInterface())
                .status(MessagePollingStatus.NO_NEED_TO_DOWNLOAD)
                .startTime(rootAfd.getStartTime())
                .messageProcessingStage(MessageProcessingStage.AFTER_SENDER_MAPPING)
                .additionalMessage(
                    "Polling of 2nd stage outbound message is skipped because receiver is empty or equal to virtual receiver of scenario"
                )
                .build();
        }
        return load2ndStageOutboundMessageFromRootAfdFunction.apply(rootAfd);
    }

    /**
     * Tries the REST_ADAPTER caption, then CSV_CONVERSION, only when adapter payload recording is
     * allowed, and returns the first result whose adapter payload exists; otherwise it ends with
     * the STANDARD caption, so one call can make up to three payload requests.
     */
    protected MessagePollingResult load2ndStageOutboundMessageFromRootAfd(AdapterFrameworkIrtData rootAfd) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.REST_ADAPTER);

            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }

            messagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.CSV_CONVERSION);

            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.STANDARD);
    }

    protected MessagePollingResult load2ndStageOutboundMessageFromRootAfd(AdapterFrameworkIrtData rootAfd, CaptionType captionType) {
        String caption = defineCaption(MessageProcessingStage.AFTER_SENDER_MAPPING, captionType);

        // The root entry fills both AFD arguments because the outbound message is read from the
        // root itself rather than from a child.
        ProReceivedMessage proReceivedMessage = createOutboundMessageDto(rootAfd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, caption);

        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            proReceivedMessage,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient,
            splitMultiMessageEnabled
        );

        // Interface and start time are overwritten from the root AFD whatever the loader set, so
        // the result lines up with the entry it came from.
        messagePollingResult.setMessageInterface(rootAfd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(rootAfd.getStartTime());

        return messagePollingResult;
    }

    /**
     * Loads the EDI XML payload at the INBOUND_EDI_XML stage with the standard caption; unlike the
     * second-stage loader it uses the overload without the split flag.
     */
    protected MessagePollingResult loadEdiXmlMessage(AdapterFrameworkIrtData rootAfd) {
        String caption = defineCaption(MessageProcessingStage.INBOUND_EDI_XML, CaptionType.STANDARD);

        ProReceivedMessage proReceivedMessage = createOutboundMessageDto(rootAfd, rootAfd, MessageProcessingStage.INBOUND_EDI_XML, caption);

        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            proReceivedMessage,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient
        );

        messagePollingResult.setMessageInterface(rootAfd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(rootAfd.getStartTime());

        return messagePollingResult;
    }

    protected List<MessagePollingResult> load2ndStageFromChildAfds(List<AdapterFrameworkIrtData> childAfds,
                                                                   AdapterFrameworkIrtData rootAfd,
                                                                   ProMessagesRetrievingWay proMessagesRetrievingWay,
                                                                   String groupId) {

        // Collects every message ID that some child names as its parent; children with a null
        // parent ID add nothing.
        Set<String> parentIds = childAfds.stream().map(AdapterFrameworkIrtData::getParentId).filter(Objects::nonNull).collect(Collectors.toSet());
        // In PI message log mode a child is kept if another child points to it or its parent is
        // the root; otherwise only leaves are kept. Example: root R, A (parent R), B (parent A)
        // gives parentIds {R, A}; message log mode keeps only A, any other mode keeps only B.
        return childAfds.stream()
            .filter(childAfd -> proMessagesRetrievingWay.isPiMessageLog() ?
                parentIds.contains(childAfd.getMessageId()) || rootAfd.getMessageId().equals(childAfd.getParentId())
                : !parentIds.contains(childAfd.getMessageId())
            )
            .peek(childAfd -> childAfd.setGroupId(groupId))
            .map(childAfd -> load2ndStageMessageFromAfd(childAfd, rootAfd, splitMultiMessageEnabled))
            .collect(Collectors.toList());
    }
}
