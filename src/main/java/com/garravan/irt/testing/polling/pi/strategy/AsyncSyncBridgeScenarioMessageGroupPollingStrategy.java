/*
 * Polls an async-sync bridge group: the parent scenario's second-stage outbound messages and the
 * child scenario's third- and fourth-stage messages. With isTestSeparately set, the third-stage
 * message serves as inbound and the root's successors are read directly as child-scenario entries.
 * Otherwise the first-stage message is inbound, the successors (or the root alone when there are
 * none) give the parent outbound, and each of them finds its child-scenario entries by correlation
 * id. Results are added in place to lists held by the AsyncSyncBridgePiMessageGroup, so repeated
 * loads accumulate.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.dto.AsyncSyncBridgePiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

@Slf4j
public class AsyncSyncBridgeScenarioMessageGroupPollingStrategy extends AbstractMessageGroupPollingStrategy {

    public AsyncSyncBridgeScenarioMessageGroupPollingStrategy(
            MessageRun messageRun,
            RecordingRequest recordingRequest,
            Agent agent,
            IntegrationObject integrationObject,
            PollingHttpClient pollingHttpClient,
            AdapterMessageMonitorClient adapterMessageMonitorClient,
            PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
            ProgressLogger progressLogger,
            boolean debugMode) {
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor, progressLogger, debugMode);
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for async-sync bridge scenario");

        // Every entry touched below is given this same group id.
        rootAfd.setGroupId(UUID.randomUUID().toString());

        AsyncSyncBridgePiMessageGroup messageGroup = AsyncSyncBridgePiMessageGroup.builder()
                .rootAfd(rootAfd)
                .build();

        // Looked up once, before branching: these are parent-scenario entries in whole-bridge mode
        // and child-scenario entries in separate mode.
        List<AdapterFrameworkIrtData> rootAfdChildren = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());
        if (piObjectData.getDeserializedAdditionalData().isTestSeparately()) {
            messageGroup.setInboundMessagePollingResult(load3rdStageAsInboundMessageFromAfdIfNecessary(rootAfd));
            pollOnlyFinalMessagesToTestChildScenarioSeparately(messageGroup, rootAfd, rootAfdChildren);
        } else {
            messageGroup.setInboundMessagePollingResult(load1stStageMessageFromAfdIfNecessary(rootAfd));
            pollMessagesForTheWholeBridge(messageGroup, rootAfd, rootAfdChildren);
        }
        return messageGroup;
    }

    private void pollOnlyFinalMessagesToTestChildScenarioSeparately(AsyncSyncBridgePiMessageGroup messageGroup, AdapterFrameworkIrtData rootAfd, List<AdapterFrameworkIrtData> rootAfdChildren) {
        load3rdAnd4thStageOutboundMessages(messageGroup, rootAfdChildren, rootAfd);
    }

    private void pollMessagesForTheWholeBridge(AsyncSyncBridgePiMessageGroup messageGroup, AdapterFrameworkIrtData rootAfd, List<AdapterFrameworkIrtData> rootAfdChildren) {
        List<AdapterFrameworkIrtData> afdsThatAreUsedInCorrelation = new ArrayList<>();

        // With no successors, the root itself carries the second-stage payload and is the only
        // source for the correlation lookup.
        if (rootAfdChildren.isEmpty()) {
            afdsThatAreUsedInCorrelation.add(rootAfd);
            messageGroup.getParentScenarioOutboundMessagePollingResults().add(
                    load2ndStageMessageFromAfd(rootAfd, rootAfd)
            );
        } else {
            for (AdapterFrameworkIrtData rootAfdChild : rootAfdChildren) {
                rootAfdChild.setGroupId(rootAfd.getGroupId());
                afdsThatAreUsedInCorrelation.add(rootAfdChild);
                messageGroup.getParentScenarioOutboundMessagePollingResults().add(
                        load2ndStageMessageFromAfd(rootAfdChild, rootAfd)
                );
            }
        }

        // For each source, the entries whose correlation id is its message id form the child
        // scenario; each call below gets its own outbound group id.
        for (AdapterFrameworkIrtData afdToLookupSecondScenarioMessages : afdsThatAreUsedInCorrelation) {
            List<AdapterFrameworkIrtData> secondScenarioMessages = lookupChildAfdsByCorrelationId(afdToLookupSecondScenarioMessages.getMessageId());
            load3rdAnd4thStageOutboundMessages(messageGroup, secondScenarioMessages, rootAfd);
        }
    }

    private void load3rdAnd4thStageOutboundMessages(AsyncSyncBridgePiMessageGroup messageGroup, List<AdapterFrameworkIrtData> afdsWith3or4Stage, AdapterFrameworkIrtData rootAfd) {
        // Message ids that another entry in the same list names as its parent. Entries outside
        // this set are leaves and give the fourth stage. Top-level parents give the third stage,
        // and middle entries are skipped. Example: A has no parent and B has parent A, so the set
        // is {A}; B loads stage 4 and A loads stage 3.
        Set<String> parentIds = afdsWith3or4Stage.stream()
                .map(AdapterFrameworkIrtData::getParentId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // One outbound group id per call, shared by every entry in this list.
        String outboundGroupId = UUID.randomUUID().toString();
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        for (AdapterFrameworkIrtData childAfd : afdsWith3or4Stage) {
            childAfd.setGroupId(rootAfd.getGroupId());
            childAfd.setOutboundGroupId(outboundGroupId);
            if (!parentIds.contains(childAfd.getMessageId())) {
                MessagePollingResult messagePollingResult = load4thStageMessageFromAfd(childAfd, rootAfd);
                // For PI message log retrieval, a fourth-stage payload not found with the caption
                // is tried once more without it.
                if (MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus())
                        && ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject))
                ) {
                    messagePollingResult = load4thStageMessageFromAfdWithoutCaption(childAfd, rootAfd);
                }
                messagePollingResults.add(messagePollingResult);
            } else if (childAfd.getParentId() == null) {
                // The third-stage loader may return null; addIgnoreNull drops it instead of adding
                // a null entry.
                CollectionUtils.addIgnoreNull(messagePollingResults, load3rdStageMessageFromAfdIfNecessary(childAfd, rootAfd));
            }
        }
        messageGroup.getChildScenarioOutboundMessagePollingResults().addAll(messagePollingResults);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
