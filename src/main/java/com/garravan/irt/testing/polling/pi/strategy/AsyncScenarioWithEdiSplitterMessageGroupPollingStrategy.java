/*
 * Polls one message group for an asynchronous scenario that contains an EDI splitter, starting
 * from the root AFD entry. It gives the group a fresh random ID, loads the inbound message, and
 * drops child AFDs whose scenario identifier differs from the current scenario, recording a
 * NO_NEED_TO_DOWNLOAD result for each. The remaining children are grouped into branches rooted at
 * entries without a parent. For each branch it tries the branch root's second-stage payload and
 * polls the branch's descendants only when the root yields none. All outbound results then pass
 * through the optional split-and-persist step and are returned in an AsyncPiMessageGroup together
 * with the root and the inbound result.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.commons.Utils;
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
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.MultiMessageSplitter;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.dto.AsyncPiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@Slf4j
public class AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy extends AbstractAsyncMessageGroupPollingStrategy {

    public AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy(MessageRun messageRun,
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
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor, progressLogger, multiMessageSplitter, debugMode, splitMultiMessageEnabled);
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for async scenario with EDI splitter");

        // A new random ID on each call means polling the same root twice yields two different
        // groups; the ID is later stamped on branch roots and on the selected children too.
        String groupId = UUID.randomUUID().toString();
        rootAfd.setGroupId(groupId);

        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
        List<AdapterFrameworkIrtData> childAfds = lookupChildAfdsByRefToMessageId(rootAfd.getMessageId());

        MessagePollingResult inboundMessagePollingResult = load1stStageMessageFromAfdIfNecessary(rootAfd);

        List<MessagePollingResult> outboundMessagePollingResults = new ArrayList<>();

        // The filter has a side effect: each rejected child appends a skip result, so these
        // results come first in the outbound list. StringUtils.equals is null-safe, so a child
        // with no scenario identifier is kept only when the scenario ID is also null.
        childAfds = childAfds.stream()
            .filter(childAfd -> {
                boolean childAfdBelongsToChosenEdiSeparator = StringUtils.equals(childAfd.getScenarioIdentifier(), piObjectData.getScenarioId());
                if (!childAfdBelongsToChosenEdiSeparator) {
                    outboundMessagePollingResults.add(MessagePollingResult.builder()
                        .messageInterface(childAfd.getCompressedMessageInterface())
                        .status(MessagePollingStatus.NO_NEED_TO_DOWNLOAD)
                        .startTime(childAfd.getStartTime())
                        .messageProcessingStage(MessageProcessingStage.AFTER_SENDER_MAPPING)
                        .additionalMessage(
                            String.format(
                                "Polling of 2nd stage outbound message is skipped because message has scenario identifier %s that doesn't belong to the current scenario %s (scenario id: %s)",
                                childAfd.getScenarioIdentifier(),
                                piObjectData.getTitle(),
                                piObjectData.getScenarioId()
                            )
                        )
                        .build()
                    );
                }
                return childAfdBelongsToChosenEdiSeparator;
            })
            .toList();

        Map<AdapterFrameworkIrtData, List<AdapterFrameworkIrtData>> childAfdsGroupedByBranches = groupChildAfdsPerBranches(childAfds);

        // Branches come from a HashMap, so their results are appended in no guaranteed order.
        childAfdsGroupedByBranches.forEach(
            (rootAfdOfEdiSeparator, childAfdsOfEdiSeparator) -> {
                rootAfdOfEdiSeparator.setGroupId(groupId);

                MessagePollingResult rootEdiSeparatorAfdOutboundMessagePollingResult = null;

                // The EDI XML payload is loaded for each branch root only outside regression and
                // baseline test runs.
                if (!(isRelatedToRegressionTestRun() || isRelatedToBaselineTestRun())) {
                    outboundMessagePollingResults.add(loadEdiXmlMessage(rootAfdOfEdiSeparator));
                }

                // In SAP log module mode, a branch root without children is loaded directly,
                // bypassing the receiver-based skip check, but only when the scenario header names
                // a receiver party or component.
                if (proMessagesRetrievingWay.isSapLogModule()
                    && childAfdsOfEdiSeparator.isEmpty()
                    && (
                    StringUtils.isNotBlank(piObjectData.getHeader().getReceiverPartyID()) || StringUtils.isNotBlank(piObjectData.getHeader().getReceiverComponentID())
                )
                ) {
                    rootEdiSeparatorAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfdOfEdiSeparator);
                }

                // Otherwise the root goes through the skip check, which may give
                // NO_NEED_TO_DOWNLOAD instead of downloading.
                if (rootEdiSeparatorAfdOutboundMessagePollingResult == null) {
                    rootEdiSeparatorAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfdIfNeeds(rootAfdOfEdiSeparator);
                }

                // A root payload counted as found here ends the branch, so its children are never
                // polled; the root result is split and persisted on its own before being added.
                if (Arrays.asList(MessagePollingStatus.SUCCESSFUL, MessagePollingStatus.DOWNLOADED, MessagePollingStatus.MESSAGE_ALREADY_EXISTS)
                    .contains(rootEdiSeparatorAfdOutboundMessagePollingResult.getStatus())) {
                    log.debug("2nd stage outbound message payload was found on root EDI Separator AFD entry {}", rootAfdOfEdiSeparator.getMessageId());
                    List<MessagePollingResult> outboundMessagePollingResultsAfterSplit1 = splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(Collections.singletonList(rootEdiSeparatorAfdOutboundMessagePollingResult));
                    outboundMessagePollingResults.addAll(outboundMessagePollingResultsAfterSplit1);
                    return;
                }

                log.debug("2nd stage outbound message payload wasn't found on root EDI Separator AFD entry {}", rootAfdOfEdiSeparator.getMessageId());

                // A branch whose root had no payload and has no children adds nothing more; the
                // root's unsuccessful result is not added to the output.
                if (childAfdsOfEdiSeparator.isEmpty()) {
                    return;
                }

                outboundMessagePollingResults.addAll(
                    load2ndStageFromChildAfds(childAfdsOfEdiSeparator, rootAfdOfEdiSeparator, proMessagesRetrievingWay, groupId)
                );
            }
        );

        // Covers every collected result, including the scenario-mismatch skips and the EDI XML
        // results.
        List<MessagePollingResult> outboundMessagePollingResultsAfterSplit = splitAndPersistOutboundResultsIfSplitMultiMessageEnabled(outboundMessagePollingResults);

        return AsyncPiMessageGroup.builder()
            .rootAfd(rootAfd)
            .inboundMessagePollingResult(inboundMessagePollingResult)
            .outboundMessagePollingResults(outboundMessagePollingResultsAfterSplit)
            .build();

    }

    /**
     * Each key of the result is a branch root, an entry found under the null parent ID, mapped to
     * all of its descendants in depth-first order. An entry whose parent chain never reaches such
     * a root belongs to no branch.
     */
    private Map<AdapterFrameworkIrtData, List<AdapterFrameworkIrtData>> groupChildAfdsPerBranches(List<AdapterFrameworkIrtData> childAfds) {
        Map<String, List<AdapterFrameworkIrtData>> parentIdToChildAfdMultiMap = Utils.buildIdToObjectsMapFromList(
            childAfds,
            AdapterFrameworkIrtData::getParentId
        );
        Map<AdapterFrameworkIrtData, List<AdapterFrameworkIrtData>> result = new HashMap<>();
        // AFDs without a parent are the roots of the EDI separator branches
        for (AdapterFrameworkIrtData rootAfdInEdiSeparatorScenario : parentIdToChildAfdMultiMap.getOrDefault(null, Collections.emptyList())) {
            List<AdapterFrameworkIrtData> chainedChildAfds = new ArrayList<>();
            result.put(rootAfdInEdiSeparatorScenario, chainedChildAfds);
            chainedChildAfds.addAll(
                extractChainedChildAfds(parentIdToChildAfdMultiMap, rootAfdInEdiSeparatorScenario.getMessageId())
            );
        }
        return result;
    }

    /**
     * Builds a pre-order list recursively: each child is followed by all of its own descendants
     * before its next sibling, so R with children A (child B) and C gives [A, B, C].
     */
    private List<AdapterFrameworkIrtData> extractChainedChildAfds(Map<String, List<AdapterFrameworkIrtData>> parentIdToChildAfdMultiMap,
                                                                  String parentId) {
        List<AdapterFrameworkIrtData> result = new ArrayList<>();

        // A parent ID with no entry is a leaf and yields an empty list.
        if (!parentIdToChildAfdMultiMap.containsKey(parentId)) {
            return result;
        }

        List<AdapterFrameworkIrtData> childAfds = parentIdToChildAfdMultiMap.get(parentId);

        for (AdapterFrameworkIrtData childAfd : childAfds) {
            result.add(childAfd);
            result.addAll(extractChainedChildAfds(parentIdToChildAfdMultiMap, childAfd.getMessageId()));
        }

        return result;
    }

    @Override
    protected boolean isRecordAdapterPayloadsIfPossible() {
        // Returning false makes the base second-stage loader go straight to the STANDARD caption,
        // skipping the REST_ADAPTER and CSV_CONVERSION attempts.
        return false;
    }

    @Override
    protected Logger getLogger() {
        // The base class logs through this method, so its skip messages appear under this class's
        // logger.
        return log;
    }
}
