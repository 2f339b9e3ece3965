/*
 * Polls one async test message group: the first-stage inbound payload plus the outbound payloads,
 * taken from the root entry when it carries them and otherwise from its successor child entries.
 * pollMessageGroup gives the root a fresh group id, loads the inbound payload, may put an EDI-XML
 * conversion result at the head of the outbound list, then tries the root entry before falling
 * back to children. The child lookup result is kept in a local and reused, so it runs at most once
 * per call. Each returned outbound list goes through
 * splitAndPersistOutboundResultsIfSplitMultiMessageEnabled before the AsyncPiMessageGroup is
 * built.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.polling.pi.MultiMessageSplitter;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.dto.AsyncPiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@Slf4j
public class AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy extends AbstractAsyncMessageGroupPollingStrategy {

    public AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy(MessageRun messageRun,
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
            multiMessageSplitter,
            debugMode,
            splitMultiMessageEnabled
        );
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for async scenario without EDI splitter");
        // A new id on every call; the same groupId is handed to load2ndStageFromChildAfds, so the
        // root and its children from one poll share it.
        String groupId = UUID.randomUUID().toString();
        rootAfd.setGroupId(groupId);

        MessagePollingResult inboundMessagePollingResult = load1stStageMessageFromAfdIfNecessary(rootAfd);
        List<MessagePollingResult> outboundMessagePollingResults = new ArrayList<>();

        // Any EDI-XML result is added first, so it comes before the root or child results. The
        // empty-children branch below builds its list from the root result alone, so this entry
        // reaches the group only on the other two return paths.
        loadEdiXmlMessageIfNeeds(outboundMessagePollingResults, rootAfd);

        List<AdapterFrameworkIrtData> childAfds = null;
        MessagePollingResult rootAfdOutboundMessagePollingResult = null;

        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
        // For the SAP log module, with a receiver party or component set in the header, children
        // are looked up first, and the root's outbound payload is loaded unconditionally only when
        // there are none. In every other case the result stays null here.
        if (proMessagesRetrievingWay.isSapLogModule()
            && (StringUtils.isNotEmpty(piObjectData.getHeader().getReceiverPartyID())
            || StringUtils.isNotEmpty(piObjectData.getHeader().getReceiverComponentID()))
        ) {
            childAfds = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());
            if (childAfds.isEmpty()) {
                rootAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd);
            }
        }
        // Null means the condition above was false or children were found; the root is then tried
        // with the conditional loader instead. Even when children exist, a successful root result
        // at the next step wins over them.
        if (rootAfdOutboundMessagePollingResult == null) {
            rootAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfdIfNeeds(rootAfd);
        }

        // Only these three statuses count as the root holding the payload; any other status, such
        // as PAYLOAD_NOT_FOUND, falls through to the child lookup.
        if (Arrays.asList(MessagePollingStatus.SUCCESSFUL, MessagePollingStatus.DOWNLOADED, MessagePollingStatus.MESSAGE_ALREADY_EXISTS).contains(rootAfdOutboundMessagePollingResult.getStatus())) {
            log.debug("2nd stage outbound message payload was found on root AFD entry {}", rootAfd.getMessageId());
            outboundMessagePollingResults.add(rootAfdOutboundMessagePollingResult);
            List<MessagePollingResult> outboundMessagePollingResultsAfterSplit = splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(outboundMessagePollingResults);
            return AsyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(inboundMessagePollingResult)
                .outboundMessagePollingResults(outboundMessagePollingResultsAfterSplit)
                .build();
        }

        log.debug("2nd stage outbound message payload wasn't found on root AFD entry {}", rootAfd.getMessageId());
        // Skips a second lookup when the SAP log module branch already fetched the children.
        if (childAfds == null) {
            childAfds = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());
        }

        if (childAfds.isEmpty()) {
            log.debug("List of child AFDs is empty for root AFD entry {}", rootAfd.getMessageKey());

            // With no children, the root's unsuccessful result is still passed on as the single
            // outbound entry, so its status reaches the group.
            List<MessagePollingResult> outboundMessagePollingResultsAfterSplit = splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(Collections.singletonList(rootAfdOutboundMessagePollingResult));
            return AsyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(inboundMessagePollingResult)
                .outboundMessagePollingResults(outboundMessagePollingResultsAfterSplit)
                .build();
        }

        // Child results are appended after any EDI-XML entry; the root's unsuccessful result is
        // left out on this path.
        outboundMessagePollingResults.addAll(load2ndStageFromChildAfds(childAfds, rootAfd, proMessagesRetrievingWay, groupId));

        List<MessagePollingResult> outboundMessagePollingResultsAfterSplit = splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(outboundMessagePollingResults);
        return AsyncPiMessageGroup.builder()
            .rootAfd(rootAfd)
            .inboundMessagePollingResult(inboundMessagePollingResult)
            .outboundMessagePollingResults(outboundMessagePollingResultsAfterSplit)
            .build();
    }

    /**
     * Does nothing for regression or baseline test runs. Any exception is logged and swallowed, so
     * polling goes on with the list as it stands.
     */
    private void loadEdiXmlMessageIfNeeds(List<MessagePollingResult> outboundMessagePollingResults, AdapterFrameworkIrtData rootAfd) {
        try {
            if (isRelatedToRegressionTestRun() || isRelatedToBaselineTestRun()) {
                return;
            }
            if (senderChannelHasEdiXmlConversion()) {
                outboundMessagePollingResults.add(loadEdiXmlMessage(rootAfd));
            }
        } catch (Exception ex) {
            log.error("Couldn't load edi xml message: " + ex.getMessage(), ex);
        }
    }

    /**
     * True when the sender adapter type is EDI_SEPARATOR, or when the sender channel in the
     * additional data has a module named in EDI_XML_CONVERSION_MODULES. False when there is no
     * sender channel.
     */
    private boolean senderChannelHasEdiXmlConversion() {
        AdapterType senderChannelAdapterType = integrationObject.getProIntegrationObjectData().getSenderChannelAdapterType();
        if (senderChannelAdapterType == AdapterType.EDI_SEPARATOR) {
            return true;
        }
        ChannelInfo senderChannel = integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getSenderChannel();
        if (senderChannel == null) {
            return false;
        }
        return senderChannel.getModuleEntities().stream()
            .anyMatch(moduleEntity -> IntegrationConstants.AdditionalModule.EDI_XML_CONVERSION_MODULES.contains(moduleEntity.getModuleName()));
    }

    /**
     * Hands the base class this class's Lombok logger, so shared polling code logs under this
     * class's name.
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
