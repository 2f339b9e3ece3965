/*
 * Polls the group of related adapter messages that belongs to an initial outbound message during a
 * test run. The main path resolves that message (by id through the adapter message monitor client,
 * or already converted), picks a polling strategy from the scenario's processing type and hands
 * the whole poll to it. A second path builds a tree of wrappers itself: it walks parent links and
 * successor and reference searches recursively, with one id map shared across the recursion so
 * that no message is added twice. It then moves children under the sibling named by their parent
 * id and returns the root. The splitter handed to the async strategies is only created in init, so
 * init must run before any poll.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.dto.prodcomponent.AdapterFrameworkDataWrapper;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupLookupOptions;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.testing.polling.pi.exception.AfdNotFoundException;
import com.garravan.irt.testing.polling.pi.strategy.AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy;
import com.garravan.irt.testing.polling.pi.strategy.AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy;
import com.garravan.irt.testing.polling.pi.strategy.AsyncSyncBridgeScenarioMessageGroupPollingStrategy;
import com.garravan.irt.testing.polling.pi.strategy.MessageGroupPollingStrategy;
import com.garravan.irt.testing.polling.pi.strategy.SyncScenarioMessageGroupPollingStrategy;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
@SuppressWarnings({"checkstyle:InnerAssignment", "checkstyle:NestedIfDepth"})
public class PiMessageGroupPollingProcessor {

    // Defaults to true when the property is absent; only the two exactly-once strategies receive
    // it.
    @Value("${irt.testing.split-multimessage.enabled:true}")
    private boolean splitMultiMessageEnabled;

    // Defaults to "Messages"; it is read once in init, so the splitter keeps whatever value was
    // present at startup.
    @Value("${irt.testing.split-multimessage.splitElementName:Messages}")
    private String splitElementName;

    // Used for every monitor query in this class and also passed into each strategy it creates.
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    // Not used directly here; it is only forwarded to every strategy.
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;

    // Not final, so it stays out of the generated constructor and is null until init runs; one
    // instance serves every poll handled by this bean.
    private MultiMessageSplitter multiMessageSplitter;

    @PostConstruct
    public void init() {
        // Built here rather than in the constructor because splitElementName is injected only
        // after construction.
        multiMessageSplitter = new MultiMessageSplitter(splitElementName);
    }

    // Resolves the id to its OUTBOUND monitor entry, converts it and delegates to the overload
    // below. Throws AfdNotFoundException when the id yields nothing or no OUTBOUND entry.
    public PiMessageGroup pollMessageGroup(String afdIdToStartLookup,
                                           MessageRun messageRun,
                                           RecordingRequest recordingRequest,
                                           Agent agent,
                                           IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                           PollingHttpClient pollingHttpClient) {
        log.trace("Polling message group for AFD {}", afdIdToStartLookup);
        AdapterFrameworkData afdToStartLookup = getAfdToStartLookup(afdIdToStartLookup, agent);
        return pollMessageGroup(
            AdapterFrameworkIrtData.buildFromAdapterFrameworkData(afdToStartLookup),
            messageRun,
            recordingRequest,
            agent,
            integrationObjectPollingRequest,
            pollingHttpClient
        );
    }

    // A new strategy object is created for every call, so no polling state carries over between
    // polls; the result is whatever that strategy's pollMessageGroup returns.
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData afdToStartLookup,
                                           MessageRun messageRun,
                                           RecordingRequest recordingRequest,
                                           Agent agent,
                                           IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                           PollingHttpClient pollingHttpClient) {
        MessageGroupPollingStrategy messageGroupPollingStrategy = createMessageGroupPollingStrategy(
            afdToStartLookup,
            messageRun,
            recordingRequest,
            agent,
            integrationObjectPollingRequest,
            pollingHttpClient
        );
        log.debug(
            "Determined message group polling strategy for afd {}: {}",
            afdToStartLookup.getMessageId(),
            messageGroupPollingStrategy.getClass().getName()
        );
        return messageGroupPollingStrategy.pollMessageGroup(afdToStartLookup);
    }

    // Queries the monitor for the single id with the connection properties taken from the agent.
    // Several entries may come back for it, and only the first whose direction value is exactly
    // "OUTBOUND", in response order, is used.
    private AdapterFrameworkData getAfdToStartLookup(String afdIdToStartLookup, Agent agent) {
        MessageSearchReturnValue initialAfdLookupResult = adapterMessageMonitorClient.getMessagesByIDs(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
            Collections.singletonList(afdIdToStartLookup)
        );
        // A null list value and an empty entry list are both reported as not found, with a message
        // different from the no-OUTBOUND case below.
        if (
            initialAfdLookupResult.getList().getValue() == null
                || CollectionUtils.isEmpty(
                initialAfdLookupResult.getList().getValue().getAdapterFrameworkData())
        ) {
            throw new AfdNotFoundException(
                String.format("Initial afd wasn't found by id %s", afdIdToStartLookup)
            );
        }
        return initialAfdLookupResult
            .getList().getValue()
            .getAdapterFrameworkData()
            .stream()
            .filter(afd -> afd.getDirection().getValue().equals("OUTBOUND"))
            .findFirst()
            .orElseThrow(() -> new AfdNotFoundException(String.format(
                "Initial afd wasn't found by id %s and direction OUTBOUND",
                afdIdToStartLookup
            )));
    }

    // Maps the scenario's processing type, plus the EDI-splitter flag for exactly-once types, onto
    // one of four strategy classes. Each receives the same run, recording, agent, client and
    // payload processor, and only the exactly-once ones get the splitter.
    private MessageGroupPollingStrategy createMessageGroupPollingStrategy(
        AdapterFrameworkIrtData afdToStartLookup,
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        PollingHttpClient pollingHttpClient
    ) {
        MessageGroupPollingStrategy presentMessageGroupPollingStrategy;
        // The scenario processing type comes from the additional data deserialized from the
        // integration object's concrete PRO data.
        ProIntegrationObjectData proIntegrationObjectData = integrationObjectPollingRequest.getIntegrationObject()
            .getConcreteObjectData(ProIntegrationObjectData.class);
        ProcessingType scenarioProcessingType =
            proIntegrationObjectData
                .getDeserializedAdditionalData()
                .getScenarioProcessingType();
        // processing type not configured: derive it from the QoS of the initial message
        if (ProcessingType.UNDEFINED.equals(scenarioProcessingType)) {
            scenarioProcessingType = IntegrationDirectoryUtils.getProcessingTypeByQosPropertyValue(afdToStartLookup.getQualityOfService());
            // The bridge mapping applies only to a derived type; an explicitly configured type is
            // used unchanged even when the object is part of a bridge scenario.
            if (proIntegrationObjectData.isPartOfTheBridgeScenario()) {
                scenarioProcessingType = ProcessingType.getBridgeProcessingTypeByProcessingType(
                    scenarioProcessingType
                );
            }
        }
        // True only when a test configuration exists and has runOnSenderScenario set; a null
        // configuration yields false. The flag matters only for the exactly-once types.
        boolean isScenarioWithEdiSplitter = integrationObjectPollingRequest.getIntegrationObject().getTestConfiguration() != null
            && integrationObjectPollingRequest.getIntegrationObject().getTestConfiguration().isRunOnSenderScenario();
        // EXACTLY_ONCE and EXACTLY_ONCE_IN_ORDER choose an async strategy, BEST_EFFORT the sync
        // one, and the two ASYNC_SYNC_BRIDGE values the bridge one. Any other value reaching this
        // switch, UNDEFINED included, throws NotImplementedException.
        switch (scenarioProcessingType) {
            case EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER -> {
                if (isScenarioWithEdiSplitter) {
                    // The two async strategies take the same arguments and differ only in class;
                    // both receive the splitter and the split flag.
                    presentMessageGroupPollingStrategy = new AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy(
                        messageRun,
                        recordingRequest,
                        agent,
                        integrationObjectPollingRequest.getIntegrationObject(),
                        pollingHttpClient,
                        adapterMessageMonitorClient,
                        piMessagePayloadPollingProcessor,
                        integrationObjectPollingRequest,
                        multiMessageSplitter,
                        integrationObjectPollingRequest.isDebugMode(),
                        splitMultiMessageEnabled
                    );
                } else {
                    presentMessageGroupPollingStrategy = new AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy(
                        messageRun,
                        recordingRequest,
                        agent,
                        integrationObjectPollingRequest.getIntegrationObject(),
                        pollingHttpClient,
                        adapterMessageMonitorClient,
                        piMessagePayloadPollingProcessor,
                        integrationObjectPollingRequest,
                        multiMessageSplitter,
                        integrationObjectPollingRequest.isDebugMode(),
                        splitMultiMessageEnabled
                    );
                }
            }
            // The sync and bridge strategies get no splitter and no split flag.
            case BEST_EFFORT -> presentMessageGroupPollingStrategy = new SyncScenarioMessageGroupPollingStrategy(
                messageRun,
                recordingRequest,
                agent,
                integrationObjectPollingRequest.getIntegrationObject(),
                pollingHttpClient,
                adapterMessageMonitorClient,
                piMessagePayloadPollingProcessor,
                integrationObjectPollingRequest,
                integrationObjectPollingRequest.isDebugMode()
            );
            case ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO ->
                presentMessageGroupPollingStrategy = new AsyncSyncBridgeScenarioMessageGroupPollingStrategy(
                    messageRun,
                    recordingRequest,
                    agent,
                    integrationObjectPollingRequest.getIntegrationObject(),
                    pollingHttpClient,
                    adapterMessageMonitorClient,
                    piMessagePayloadPollingProcessor,
                    integrationObjectPollingRequest,
                    integrationObjectPollingRequest.isDebugMode()
                );
            default -> throw new NotImplementedException(scenarioProcessingType + " is not supported yet");
        }
        return presentMessageGroupPollingStrategy;
    }

    // Builds the group tree straight from a raw monitor entry, mapping the three lookup options
    // onto skip flags. Returns the root wrapper, or null when the start entry has neither a sender
    // name nor a sender party name.
    public AdapterFrameworkDataWrapper loadMessageGroupOld(
        AdapterFrameworkData afdToStartLookup,
        Agent agent,
        MessageGroupLookupOptions messageGroupLookupOptions
    ) {
        log.trace("Loading message group for AFD {} with options {}", afdToStartLookup.getMessageID(), messageGroupLookupOptions);
        return buildHierarchy(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
            afdToStartLookup,
            messageGroupLookupOptions.isSkipSuccessorsLookup(),
            messageGroupLookupOptions.isSkipLookupByRefToMsgIdAndCorrelationId(),
            messageGroupLookupOptions.isSkipParentLookup()
        );
    }

    // Seeds the tree with the start entry, expands it recursively, then reorganizes it and climbs
    // to the root. Any exception thrown during the monitor queries or tree building is wrapped in
    // WsPollingGettingPayloadException, but the invalid-start case returns null rather than
    // throwing.
    private AdapterFrameworkDataWrapper buildHierarchy(ConnectionProperties connectionProperties,
                                                       AdapterFrameworkData adapterFrameworkData,
                                                       boolean skipLookupOfSuccessors,
                                                       boolean skipLookupByRefToMsgIdAndCorrelationId,
                                                       boolean skipLookupOfParent) {

        try {
            // Keyed by message id and passed through the whole recursion. Every entry is put here
            // before it is expanded, which stops parent and child lookups from revisiting each
            // other endlessly.
            Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap = new HashMap<>();

            if (!validateSenderPartyAndSenderName(adapterFrameworkData)) {
                log.debug(
                    "initial adapterFrameworkData is not valid, senderParty = {}, senderName = {}",
                    adapterFrameworkData.getSenderParty(),
                    adapterFrameworkData.getSenderName()
                );
                return null;
            }

            // Registering the start entry first keeps it from being attached again when a later
            // query returns it.
            relatedAdapterFrameworkDataMap.put(adapterFrameworkData.getMessageID().getValue(), adapterFrameworkData);

            AdapterFrameworkDataWrapper adapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
            adapterFrameworkDataWrapper.setAdapterFrameworkData(adapterFrameworkData);
            buildHierarchyOfAdapterFrameworkDataObjects(
                relatedAdapterFrameworkDataMap,
                adapterFrameworkDataWrapper,
                connectionProperties,
                skipLookupOfSuccessors,
                skipLookupByRefToMsgIdAndCorrelationId,
                skipLookupOfParent
            );

            // Parent lookup may have placed the start node below a new parent, so the returned
            // wrapper is not necessarily the one created above.
            adapterFrameworkDataWrapper = findRootOfTreeAndChangeHierarchyIfNecessary(adapterFrameworkDataWrapper);

            return adapterFrameworkDataWrapper;
        } catch (Exception ex) {
            throw new WsPollingGettingPayloadException("Can't build hierarchy: ", ex);
        }
    }

    // Expands one node. When parent lookup is allowed and a parent id exists, only the parent
    // branch runs for this node. Otherwise it searches successors, then entries matched on this
    // message id in the other two search criteria, each step subject to its skip flag.
    private void buildHierarchyOfAdapterFrameworkDataObjects(Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
                                                             AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                             ConnectionProperties connectionProperties,
                                                             boolean skipLookupOfSuccessors,
                                                             boolean skipLookupByRefToMsgIdAndCorrelationId,
                                                             boolean skipLookupOfParent) {
        AdapterFrameworkData adapterFrameworkData = adapterFrameworkDataWrapper.getAdapterFrameworkData();
        String messageId = adapterFrameworkData.getMessageID().getValue();

        String parentMessageId = null;
        // The reference id wins over the parent id, and blank values count as absent; with
        // reference id "R1" and parent id "P1", "R1" is looked up.
        if (adapterFrameworkData.getReferenceID() != null && StringUtils.isNotBlank(adapterFrameworkData.getReferenceID().getValue())) {
            parentMessageId = adapterFrameworkData.getReferenceID().getValue();
        } else if (adapterFrameworkData.getParentID() != null && StringUtils.isNotBlank(adapterFrameworkData.getParentID().getValue())) {
            parentMessageId = adapterFrameworkData.getParentID().getValue();
        }

        // Parent lookup is turned off for every node created by the two handlers, so only the
        // start node can ever step upward, and then by at most one level.
        if (!skipLookupOfParent && parentMessageId != null) {
            MessageSearchReturnValue messagesGetByIds = adapterMessageMonitorClient.getMessagesByIDs(
                connectionProperties,
                Collections.singletonList(parentMessageId),
                null,
                null
            );

            // The trailing true becomes the parent handler's skipLookupOfParent, which then forces
            // parent lookup off for the parent node it expands.
            handleParentAdapterFrameworkDataList(
                relatedAdapterFrameworkDataMap,
                adapterFrameworkDataWrapper,
                connectionProperties,
                messageId,
                messagesGetByIds,
                skipLookupOfSuccessors,
                skipLookupByRefToMsgIdAndCorrelationId,
                true
            );
        } else {
            // Successors are searched by this message id alone.
            if (!skipLookupOfSuccessors) {
                MessageSearchReturnValue messagesWithSuccessors = adapterMessageMonitorClient.getMessagesWithSuccessors(
                    connectionProperties,
                    Collections.singletonList(messageId)
                );
                handleChildrenAdapterFrameworkDataList(
                    relatedAdapterFrameworkDataMap,
                    adapterFrameworkDataWrapper,
                    connectionProperties,
                    messageId,
                    messagesWithSuccessors,
                    skipLookupOfSuccessors,
                    skipLookupByRefToMsgIdAndCorrelationId
                );
            }
            // The id list is left null and this message id is put in the two other criteria, so
            // the results are entries that point at this message rather than the message itself.
            if (!skipLookupByRefToMsgIdAndCorrelationId) {
                MessageSearchReturnValue messagesGetByIds = adapterMessageMonitorClient.getMessagesByIDs(
                    connectionProperties,
                    null,
                    Collections.singletonList(messageId),
                    Collections.singletonList(messageId)
                );
                // Both child searches share the id map, so an entry returned by both is attached
                // once, under the successor search that ran first.
                handleChildrenAdapterFrameworkDataList(
                    relatedAdapterFrameworkDataMap,
                    adapterFrameworkDataWrapper,
                    connectionProperties,
                    messageId,
                    messagesGetByIds,
                    skipLookupOfSuccessors,
                    skipLookupByRefToMsgIdAndCorrelationId
                );
            }
        }
    }

    // Exactly one result is expected; more than one logs an error and attaches nothing. The found
    // entry becomes the parent unless it is already in the map or fails the sender check, in which
    // case the current node stays the root.
    private void handleParentAdapterFrameworkDataList(Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
                                                      AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                      ConnectionProperties connectionProperties,
                                                      String messageId,
                                                      MessageSearchReturnValue messageSearchReturnValue,
                                                      boolean skipLookupOfSuccessors,
                                                      boolean skipLookupByRefToMsgIdAndCorrelationId,
                                                      boolean skipLookupOfParent) {
        if (
            messageSearchReturnValue != null
                && messageSearchReturnValue.getList() != null
                && messageSearchReturnValue.getList().getValue() != null
                && CollectionUtils.isNotEmpty(messageSearchReturnValue.getList().getValue().getAdapterFrameworkData())
        ) {
            List<AdapterFrameworkData> relatedAdapterFrameworkDataList = messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();
            if (relatedAdapterFrameworkDataList.size() > 1) {
                log.error("Unexpected state: AdapterFrameworkData with id {} has more than 1 parent", messageId);
                return;
            }
            for (AdapterFrameworkData relatedAdapterFrameworkData : relatedAdapterFrameworkDataList) {
                if (
                    !relatedAdapterFrameworkDataMap.containsKey(relatedAdapterFrameworkData.getMessageID().getValue())
                        && validateSenderPartyAndSenderName(relatedAdapterFrameworkData)
                ) {
                    relatedAdapterFrameworkDataMap.put(relatedAdapterFrameworkData.getMessageID().getValue(), relatedAdapterFrameworkData);

                    AdapterFrameworkDataWrapper parentAdapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
                    parentAdapterFrameworkDataWrapper.setAdapterFrameworkData(relatedAdapterFrameworkData);
                    // Linking both ways lets the root search climb through getParent and the
                    // reorganizing step descend through getChildren.
                    parentAdapterFrameworkDataWrapper.getChildren().add(adapterFrameworkDataWrapper);
                    adapterFrameworkDataWrapper.setParent(parentAdapterFrameworkDataWrapper);

                    // Because this handler is only called with skipLookupOfParent true, the call
                    // reduces to (skipSuccessors, skipRef, true), so the parent is expanded
                    // downward only.
                    buildHierarchyOfAdapterFrameworkDataObjects(
                        relatedAdapterFrameworkDataMap,
                        parentAdapterFrameworkDataWrapper,
                        connectionProperties,
                        skipLookupOfSuccessors,
                        skipLookupOfParent && skipLookupByRefToMsgIdAndCorrelationId,
                        skipLookupOfParent
                    );
                }
            }
        }
    }

    // Attaches each result as a child unless it is already in the map, is the queried message
    // itself, or has no usable sender. Each new child is expanded with parent lookup off, so the
    // recursion only moves downward from here.
    private void handleChildrenAdapterFrameworkDataList(Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
                                                        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                        ConnectionProperties connectionProperties,
                                                        String messageId,
                                                        MessageSearchReturnValue messagesWithSuccessors,
                                                        boolean skipLookupOfSuccessors,
                                                        boolean skipLookupByRefToMsgIdAndCorrelationId) {
        if (
            messagesWithSuccessors != null
                && messagesWithSuccessors.getList() != null
                && messagesWithSuccessors.getList().getValue() != null
                && CollectionUtils.isNotEmpty(messagesWithSuccessors.getList().getValue().getAdapterFrameworkData())
        ) {
            List<AdapterFrameworkData> relatedAdapterFrameworkDataList = messagesWithSuccessors
                .getList().getValue()
                .getAdapterFrameworkData();
            for (AdapterFrameworkData relatedAdapterFrameworkData : relatedAdapterFrameworkDataList) {
                if (
                    !relatedAdapterFrameworkDataMap.containsKey(relatedAdapterFrameworkData.getMessageID().getValue())
                        && !messageId.equals(relatedAdapterFrameworkData.getMessageID().getValue())
                        && validateSenderPartyAndSenderName(relatedAdapterFrameworkData)
                ) {
                    relatedAdapterFrameworkDataMap.put(relatedAdapterFrameworkData.getMessageID().getValue(), relatedAdapterFrameworkData);

                    AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
                    childAdapterFrameworkDataWrapper.setAdapterFrameworkData(relatedAdapterFrameworkData);
                    childAdapterFrameworkDataWrapper.setParent(adapterFrameworkDataWrapper);
                    adapterFrameworkDataWrapper.getChildren().add(childAdapterFrameworkDataWrapper);

                    // Because the map is shared, a grandchild found here is skipped later if a
                    // sibling's search returns it again.
                    buildHierarchyOfAdapterFrameworkDataObjects(
                        relatedAdapterFrameworkDataMap,
                        childAdapterFrameworkDataWrapper,
                        connectionProperties,
                        skipLookupOfSuccessors,
                        skipLookupByRefToMsgIdAndCorrelationId,
                        true
                    );
                }
            }
        }
    }

    // Climbs to the topmost wrapper, reorganizes the tree from there, then climbs again from that
    // node before returning it.
    private AdapterFrameworkDataWrapper findRootOfTreeAndChangeHierarchyIfNecessary(
        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper) {
        while (adapterFrameworkDataWrapper.getParent() != null) {
            adapterFrameworkDataWrapper = adapterFrameworkDataWrapper.getParent();
        }
        changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(adapterFrameworkDataWrapper);

        while (adapterFrameworkDataWrapper.getParent() != null) {
            adapterFrameworkDataWrapper = adapterFrameworkDataWrapper.getParent();
        }
        return adapterFrameworkDataWrapper;
    }

    // Moves a direct child under a sibling when its parent id names that sibling rather than this
    // node. Example: if root R has children A and B and B's parent id is A's message id, then B is
    // appended to A's children and dropped from R's. Only direct siblings are considered; any
    // other mismatch is just logged.
    private void changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper) {
        Map<String, AdapterFrameworkDataWrapper> idToStringAdapterFrameworkDataWrapperMap = new HashMap<>();

        // The lookup map covers only this node's direct children, so a parent id naming a deeper
        // node is never matched.
        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            idToStringAdapterFrameworkDataWrapperMap.put(
                childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue(),
                childAdapterFrameworkDataWrapper
            );
        }

        // Moved children are collected here and removed after the loop, so the list being iterated
        // is never changed while the loop runs.
        List<AdapterFrameworkDataWrapper> adapterFrameworkDataWrapperListToBeRemoved = new ArrayList<>();

        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            // A child without a parent id, or whose parent id equals this node's message id, stays
            // where it is.
            if (childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID() != null
                && !childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue()
                .equals(adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue())) {

                AdapterFrameworkDataWrapper parentAdapterFrameworkDataWrapper = idToStringAdapterFrameworkDataWrapperMap.get(
                    childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue());

                if (parentAdapterFrameworkDataWrapper != null) {
                    adapterFrameworkDataWrapperListToBeRemoved.add(childAdapterFrameworkDataWrapper);
                    parentAdapterFrameworkDataWrapper.getChildren().add(childAdapterFrameworkDataWrapper);
                } else {
                    log.debug("Something unexpected: parentAdapterFrameworkDataWrapper = null although parentId of child " +
                            "!= id of his parent wrapper: {} != {}",
                        childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue(),
                        adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue());
                }
            }

            // Every child is recursed into at this level, moved ones included. If a child is moved
            // under a sibling that comes later in the list, that sibling's recursion visits it
            // again.
            changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(childAdapterFrameworkDataWrapper);
        }
        // Done last so the moved children leave this node only after they have been added to their
        // new parent.
        adapterFrameworkDataWrapper.getChildren().removeAll(adapterFrameworkDataWrapperListToBeRemoved);
    }

    // An entry passes when its sender name is non-blank or its sender party has a non-blank name;
    // either one is enough. Entries that fail are never attached, so the relatives that could only
    // be reached through them are never searched.
    private boolean validateSenderPartyAndSenderName(AdapterFrameworkData adapterFrameworkData) {
        if (
            (adapterFrameworkData.getSenderName() != null && !StringUtils.isBlank(adapterFrameworkData.getSenderName().getValue()))
                || (adapterFrameworkData.getSenderParty() != null
                && adapterFrameworkData.getSenderParty().getValue().getName() != null
                && !StringUtils.isBlank(adapterFrameworkData.getSenderParty().getValue().getName().getValue()))
        ) {
            return true;
        }
        return false;
    }
}
