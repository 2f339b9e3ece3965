/*
 * Builds the UI tree for a global polling request. For each agent request it resolves the
 * integration object polling request ids through IntegrationObjectPollingCache and drops ids that
 * resolve to null or that the filter excludes. Each remaining request is converted with toUI,
 * which under the request's monitor converts its recording request and test run polling requests,
 * with fill setting the fields they share. Each agent is copied and its password stubbed before it
 * enters the tree, and the global request's own fields are copied last.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Turns a global polling request, with the integration object requests it refers to, into the
 * tree the UI shows: agents, their integration objects and the recording requests and test runs
 * polled for them with their message entries. Agent passwords are masked.
 */
@Component
@RequiredArgsConstructor
public class PollingRequestsTransformer {

    /**
     * Resolves integration object polling request ids; an id that resolves to null is dropped from
     * the tree.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Unfiltered view: a new PollingResultsFilter has no integration object id, has empty id lists
     * and skips nothing, so every agent, integration object, recording request and test run
     * appears.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest) {
        return prepareDataForUI(globalPollingRequest, new PollingResultsFilter());
    }

    /**
     * Only the integration objects, recording requests and test runs that the filter keeps.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest, PollingResultsFilter filter) {
        List<AgentPollingRequestForUI> agentPollingRequests = new ArrayList<>();
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            // Ids keep their stored order. For example, ids [a, b, c], where b resolves to null
            // and the filter names c's integration object, give a list holding only c's view.
            List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests = agentPollingRequest.getIntegrationObjectPollingRequestIds().stream()
                .map(integrationObjectPollingCache::get)
                .filter(Objects::nonNull)
                .filter(request -> filter.getIntegrationObjectId() == null || filter.getIntegrationObjectId().equals(request.getIntegrationObject().getId()))
                .map(request -> toUI(request, filter))
                .toList();
            // With an integration object filter, an agent without that object is left out
            // entirely. Without one, an agent with no resolved objects still appears with an empty
            // list.
            if (filter.getIntegrationObjectId() != null && integrationObjectPollingRequests.isEmpty()) {
                continue;
            }
            // The agent's properties are copied into a new instance, so the password stub is set
            // on the copy and not on the agent held by the polling request.
            Agent agent = new Agent();
            BeanUtils.copyProperties(agentPollingRequest.getAgent(), agent);
            Agent.replacePasswordByStub(agent);
            // Unlike the global and integration object views, ignoreMessagesCache is never set
            // here, so it stays false for agents.
            agentPollingRequests.add(AgentPollingRequestForUI.builder()
                .status(agentPollingRequest.getStatus())
                .reason(agentPollingRequest.getReason())
                .finished(agentPollingRequest.isFinished())
                .errorMessage(agentPollingRequest.getErrorMessage())
                .entityType(EntityType.AGENT.name())
                .entityId(agent.getId())
                .agent(agent)
                .integrationObjectPollingRequests(integrationObjectPollingRequests)
                .build());
        }
        // The agent list may be empty when no agent owns the filtered integration object; the
        // global request's fields are copied regardless.
        return GlobalPollingRequestForUI.builder()
            .status(globalPollingRequest.getStatus())
            .ignoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache())
            .reason(globalPollingRequest.getReason())
            .finished(globalPollingRequest.isFinished())
            .errorMessage(globalPollingRequest.getErrorMessage())
            .pollingRequestId(globalPollingRequest.getPollingRequestId())
            .createdBy(globalPollingRequest.getCreatedBy())
            .creationDate(globalPollingRequest.getCreationDate())
            .debugMode(globalPollingRequest.isDebugMode())
            .coveringGlobalPollingRequestIds(globalPollingRequest.getCoveringGlobalPollingRequestIds())
            .agentPollingRequests(agentPollingRequests)
            .build();
    }

    /**
     * Converts one integration object polling request and its runs. A kind's list is empty when
     * the filter skips that kind. Otherwise a run is kept when the filter's id list for its kind
     * is null or empty, or when it contains the run's entity id. For example, testRunIds [t1]
     * keeps only the test run with entity id t1 and leaves every recording request.
     */
    private static IntegrationObjectPollingRequestForUI toUI(IntegrationObjectPollingRequest request, PollingResultsFilter filter) {
        // Holding the request's monitor makes these reads atomic with respect to any code that
        // also synchronizes on the request. The collections read here are copied into new lists,
        // and fill copies its own, so the view does not hold the request's own collections once
        // the lock is released.
        synchronized (request) {
            List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests = filter.isSkipRecordingRequestPollingResults() ? List.of()
                : request.getRecordingRequestPollingRequests().stream()
                    .filter(recording -> CollectionUtils.isEmpty(filter.getRecordingRequestIds()) || filter.getRecordingRequestIds().contains(recording.getEntityId()))
                    .<RecordingRequestPollingRequestForUI>map(recording -> {
                        // The subclass builder first takes the recording request itself, then fill
                        // adds the shared fields. The wildcard builder type lets fill accept
                        // either subclass's builder.
                        RecordingRequestPollingRequestForUI.RecordingRequestPollingRequestForUIBuilder<?, ?> builder =
                            RecordingRequestPollingRequestForUI.builder().recordingRequest(recording.getRecordingRequest());
                        fill(builder, recording);
                        return builder.build();
                    })
                    .toList();
            List<TestRunPollingRequestForUI> testRunPollingRequests = filter.isSkipTestRunPollingResults() ? List.of()
                : request.getTestRunPollingRequests().stream()
                    .filter(testRun -> CollectionUtils.isEmpty(filter.getTestRunIds()) || filter.getTestRunIds().contains(testRun.getEntityId()))
                    .<TestRunPollingRequestForUI>map(testRun -> {
                        TestRunPollingRequestForUI.TestRunPollingRequestForUIBuilder<?, ?> builder = TestRunPollingRequestForUI.builder().testRun(testRun.getTestRun());
                        fill(builder, testRun);
                        return builder.build();
                    })
                    .toList();
            // entityId repeats the integration object's id, the same value the filter compared
            // against earlier.
            return IntegrationObjectPollingRequestForUI.builder()
                .status(request.getStatus())
                .ignoreMessagesCache(request.isIgnoreMessagesCache())
                .reason(request.getReason())
                .finished(request.isFinished())
                .errorMessage(request.getErrorMessage())
                .entityType(EntityType.INTEGRATION_OBJECT.name())
                .entityId(request.getIntegrationObject().getId())
                .ownerGlobalPoolingRequestId(request.getOwnerGlobalPoolingRequestId())
                .integrationObject(request.getIntegrationObject())
                .recordingRequestPollingRequests(recordingRequestPollingRequests)
                .testRunPollingRequests(testRunPollingRequests)
                .skippedMessageEntryPollingRequests(new ArrayList<>(request.getSkippedMessageEntryPollingRequests()))
                .totalCountOfTestRunResults(request.getTotalCountOfTestRunResults())
                .countOfProcessedRootMessageEntries(request.getCountOfProcessedRootMessageEntries())
                .countOfSkippedRootMessageEntries(request.getCountOfSkippedRootMessageEntries())
                .useNewPollingStrategyForProRegressionTestRuns(request.isUseNewPollingStrategyForProRegressionTestRuns())
                .urlOfAgentToConnect(request.getUrlOfAgentToConnect())
                .hasGroupsWhichNeedsToBeTestedWithAggregator(request.isHasGroupsWhichNeedsToBeTestedWithAggregator())
                .hasGroupsWhichWereTestedWithoutAggregator(request.isHasGroupsWhichWereTestedWithoutAggregator())
                .adviceEntityList(new ArrayList<>(request.getAdviceEntityList()))
                .progressLogs(new ArrayList<>(request.getProgressLogs()))
                .integrationObjectPollingRequestId(request.getIntegrationObjectPollingRequestId())
                .urlToGarravanCpiMessageBrowser(request.getUrlToGarravanCpiMessageBrowser())
                .build();
        }
    }

    /**
     * Sets the fields that every recording request and test run view shares, copying them from an
     * AbstractEntityPollingRequest onto either subclass's builder, before the caller calls
     * build(). entityType comes from the request's own entity type, unlike the fixed names used
     * for agents and integration objects.
     */
    private static void fill(AbstractMessagesPollingRequestForUI.AbstractMessagesPollingRequestForUIBuilder<?, ?> builder, AbstractEntityPollingRequest request) {
        builder
            .status(request.getStatus())
            .ignoreMessagesCache(request.isIgnoreMessagesCache())
            .reason(request.getReason())
            .finished(request.isFinished())
            .errorMessage(request.getErrorMessage())
            .entityType(request.getEntityType().name())
            .entityId(request.getEntityId())
            .ownerGlobalPoolingRequestId(request.getOwnerGlobalPoolingRequestId())
            .entityCreationDate(request.getEntityCreationDate())
            .messageEntryPollingRequests(new ArrayList<>(request.getMessageEntryPollingRequestMap().values()))
            .countOfRequiredForPollingMessagesOrGroups(request.getCountOfRequiredForPollingMessagesOrGroups())
            .countOfPolledMessagesOrGroups(request.getCountOfPolledMessagesOrGroups())
            .pollingStatistics(new LinkedHashMap<>(request.getPollingStatistics()))
            .notFoundRunStepIds(new HashSet<>(request.getNotFoundRunStepIds()));
    }
}
