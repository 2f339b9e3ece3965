/*
 * Serves the REST endpoints under /api/polling that start message polling for recording requests,
 * test runs and testing template runs, list and fetch polling results, and cancel polling at any
 * level. Global polling requests are kept in the Hazelcast map "globalPollingRequests", keyed by
 * polling request id. Their per-integration-object parts are loaded from
 * IntegrationObjectPollingCache using the ids that each agent polling request holds. Reads by id
 * go through getGlobalPollingRequest, which checks the caller's organization, refreshes agents
 * that are still polling and summarizes the results. After that,
 * mergeGlobalPollingRequestIfNecessary copies results from covering requests into entries that
 * were skipped. A newly registered request is handed to a Camel route unless it is already
 * finished.
 */
package com.garravan.irt.rest.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.request.CancelPollingRequestRequest;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.pro.dto.prodcomponent.CheckMessagesRequest;
import com.garravan.irt.rest.BaseController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.polling.dto.PollingRequestsTransformer;
import com.garravan.irt.rest.polling.dto.PollingResultsFilter;
import com.garravan.irt.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.NEED_TO_CANCEL;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.SKIPPED;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.SKIPPED_AS_DUPLICATE;
import static com.garravan.irt.common.model.enumeration.EntityType.RECORDING_REQUEST;
import static com.garravan.irt.common.model.enumeration.EntityType.TEST_RUN;
import static com.garravan.irt.common.model.enumeration.TestCaseType.BASELINE;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Handlers that look up a global polling request by id compare its organization id with the
 * current user's, and answer with the same not-found error when the two differ.
 */
@RestController
@RequestMapping(value = "/api/polling")
@Slf4j
@AllArgsConstructor
public class PollingController extends BaseController {

    private final RecordingRequestService recordingRequestService;
    private final TestRunService testRunService;
    /**
     * Creates, registers, aggregates, summarizes and sets statuses on polling requests; this
     * controller only picks the targets and delegates every state change to it.
     */
    private final WsPollingService wsPollingService;
    /**
     * Turns a global polling request, optionally with a PollingResultsFilter, into the UI data
     * placed in responses.
     */
    private final PollingRequestsTransformer pollingRequestsTransformer;
    private final UserService userService;
    /**
     * Sends newly registered, unfinished global polling requests to the global polling route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Source of the cluster-wide map "globalPollingRequests"; handlers fetch the map by that name
     * each time instead of keeping a reference to it.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Resolves integration object polling requests by their own id, and lists them by integration
     * object id for the results filter and the active-request lookup.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;



    /**
     * Starts polling for the requested entities and returns the UI data of the registered global
     * polling request; test run and testing template run ids are first widened to the recording
     * requests linked to those test runs.
     */
    @PostMapping(value = "/poll-messages", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        log.info("POST /api/polling/poll-messages, Request body: {}", request);

        // Resolved once so the test run search, the recording request search and the registration
        // all use the same organization.
        String organizationId = userService.retrieveOrganizationId();

        // Runs before the expansion below, so the debug checks see only the ids the caller sent,
        // not the recording request ids added afterwards.
        validateDebugMode(request);

        // The direct test run ids and the BASELINE test runs of the given testing template runs
        // are collected, then every recording request found for those test runs is appended to the
        // request's recording request ids. For example, testRunIds [T1] plus a template run whose
        // baseline test run is T2 gives a search over [T1, T2], and recording requests R1 of T1
        // and R2 of T2 are added.
        if (isNotEmpty(request.getTestRunIds()) || isNotEmpty(request.getTestingTemplateRunIds())) {
            List<String> baselineTestRunIds = new ArrayList<>();
            if (isNotEmpty(request.getTestRunIds())) {
                baselineTestRunIds.addAll(request.getTestRunIds());
            }
            if (isNotEmpty(request.getTestingTemplateRunIds())) {
                TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(request.getTestingTemplateRunIds()));
                testRunSearchCriteria.setTestCaseType(BASELINE);
                List<TestRun> testRuns = testRunService.searchByCriteria(testRunSearchCriteria);
                baselineTestRunIds.addAll(Utils.getValuesList(testRuns, AbstractEntity::getId));
            }
            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setTestRunIds(baselineTestRunIds);
            // Appends to the request's own collection, so the found ids flow into the
            // CheckMessagesRequest built below together with any ids the caller sent.
            request.getRecordingRequestIds().addAll(
                Utils.getValuesList(recordingRequestService.searchByCriteria(recordingRequestSearchCriteria), AbstractEntity::getId)
            );
        }
        // Checked after the expansion, so it passes whenever test run or template run ids were
        // given; it rejects only a request whose three collections are all empty.
        if (isEmpty(request.getRecordingRequestIds()) && isEmpty(request.getTestRunIds()) && isEmpty(request.getTestingTemplateRunIds())) {
            throw new ApplicationException("At least one collection in the request must be not empty.");
        }

        // Each collection is copied into a new list before being passed on. THROW_AN_ERROR is
        // handed to the registration as the strategy for skipped global polling requests.
        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
            new ArrayList<>(request.getRecordingRequestIds()),
            new ArrayList<>(request.getTestRunIds()),
            new ArrayList<>(request.getTestingTemplateRunIds()),
            request.isIgnoreMessagesCache(),
            request.isDebugMode(),
            CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.THROW_AN_ERROR
        );
        // Registers the request under the caller's organization and user name; the returned object
        // may already be finished and may list covering global polling request ids, and both cases
        // are handled below.
        GlobalPollingRequest globalPollingRequest = wsPollingService.createAndRegisterGlobalPollingRequest(
            checkMessagesRequest,
            organizationId,
            userService.retrieveCurrentUserName()
        );

        // Only an unfinished request is sent to the global polling route, with its id in the
        // globalPollingRequestId header; a request that comes back finished is just converted and
        // returned.
        if (!globalPollingRequest.isFinished()) {
            producerTemplate.sendBodyAndHeader(
                Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel,
                globalPollingRequest,
                "globalPollingRequestId",
                globalPollingRequest.getPollingRequestId()
            );
        }

        // When covering requests exist, the request is read again by id, which applies the
        // organization check, refresh and summary of getGlobalPollingRequest. Its skipped entries
        // are then filled from the covering requests before conversion.
        if (CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            GlobalPollingRequest mergedGlobalPollingRequest = getGlobalPollingRequest(globalPollingRequest.getPollingRequestId(), organizationId);
            mergeGlobalPollingRequestIfNecessary(mergedGlobalPollingRequest);
            return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(mergedGlobalPollingRequest));
        }

        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
    }



    /**
     * Lists global polling requests of the caller's organization as summarized UI data: either all
     * of them, or only those that contain an entry for one integration object that passes the
     * filter.
     */
    @PostMapping(value = "/results", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getGlobalPollingResultsByFilter(@RequestBody PollingResultsFilter filter) {
        log.info("POST /api/polling/results, filter: {}", filter);

        String organizationId = userService.retrieveOrganizationId();

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        List<GlobalPollingRequestUIDataV1> filteredGlobalPollingRequests;
        // Without an integration object id, the filter's other fields are ignored and every global
        // polling request of this organization in the map is returned.
        if (filter.getIntegrationObjectId() == null) {
            // summarizePollingResults runs on each matching request through peek before
            // conversion, so GlobalPollingRequestUIDataV1 is built from fresh totals.
            filteredGlobalPollingRequests = globalPollingRequestsMap.values()
                .stream()
                .filter(globalPollingRequest -> globalPollingRequest.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        } else {
            // validate is called only on this branch, that is, only when an integration object id
            // is set.
            filter.validate();

            // Walks from the integration object's polling requests to their recording request and
            // test run entries and keeps those that pass the filter. Each kept entry is mapped to
            // its owning global request id; duplicates are dropped, as are ids missing from the
            // map or belonging to another organization. Each entry is tested only by its own
            // type's predicate. For example, with skipTestRunPollingResults true and
            // recordingRequestIds [R1], only R1's recording entries survive. An empty id list lets
            // every id of that type pass.
            filteredGlobalPollingRequests = integrationObjectPollingCache
                .findByIntegrationObjectId(filter.getIntegrationObjectId())
                .stream()
                .flatMap(o -> Stream.concat(o.getRecordingRequestPollingRequests().stream(), o.getTestRunPollingRequests().stream()))
                .filter(p ->
                    p.getEntityType() != RECORDING_REQUEST ||
                        (
                            !filter.isSkipRecordingRequestPollingResults() &&
                                (isEmpty(filter.getRecordingRequestIds()) || filter.getRecordingRequestIds().contains(p.asRecording().getRecordingRequest().getId()))
                        )
                )
                .filter(p ->
                    p.getEntityType() != TEST_RUN ||
                        (
                            !filter.isSkipTestRunPollingResults() &&
                                (isEmpty(filter.getTestRunIds()) || filter.getTestRunIds().contains(p.asTestRun().getTestRun().getId()))
                        )
                )
                .map(AbstractEntityPollingRequest::getOwnerGlobalPoolingRequestId)
                .distinct()
                .map(globalPollingRequestsMap::get)
                .filter(Objects::nonNull)
                .filter(globalPollingRequest -> globalPollingRequest.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        }

        return ResponseDto.create().data(filteredGlobalPollingRequests);
    }

    /**
     * Returns one global polling request of the caller's organization, refreshed, summarized and
     * merged with any covering requests; an unknown id or another organization's id raises
     * ApplicationException.
     */
    @GetMapping(value = "/result/{pollingRequestId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        log.info("GET /api/polling/result/{}", pollingRequestId);
        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);
        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
    }

    /**
     * Works like getPollingResult, but hands a PollingResultsFilter to the transformer to narrow
     * the UI data.
     */
    @PostMapping(value = "/result/{pollingRequestId}/filter", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFilteredPollingResult(@PathVariable("pollingRequestId") String pollingRequestId, @RequestBody PollingResultsFilter
        filter) {
        log.info("POST /api/polling/result/{}/filter, filter: {}", pollingRequestId, filter);

        // A filter is validated and kept only when it names an integration object. A null filter,
        // or one without an integration object id, is replaced by a default PollingResultsFilter,
        // so any other fields it carried are dropped.
        if (filter != null && filter.getIntegrationObjectId() != null) {
            filter.validate();
        } else {
            filter = new PollingResultsFilter();
        }

        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);
        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest, filter));
    }

    /**
     * Returns the owning global polling request id of an unfinished polling request for the
     * integration object, or null as data when every one of them is finished or none exists.
     */
    @GetMapping(value = "/active", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getActivePollingRequestId(@RequestParam @SuppressWarnings("NullableProblems") String integrationObjectId) {
        log.info("GET /api/polling/active?integrationObjectId={}", integrationObjectId);

        if (integrationObjectId == null) {
            throw new IllegalArgumentException("Parameter integrationObjectId must be defined!");
        }

        // With several unfinished requests, the first in the order returned by
        // findByIntegrationObjectId wins.
        String globalPollingRequestId = integrationObjectPollingCache
            .findByIntegrationObjectId(integrationObjectId)
            .stream()
            .filter(p -> !p.isFinished())
            .findFirst()
            .map(IntegrationObjectPollingRequest::getOwnerGlobalPoolingRequestId)
            .orElse(null);

        return ResponseDto.create().data(globalPollingRequestId);
    }



    /**
     * Returns the message entry polling requests of one test run or recording request inside a
     * global polling request. The request is refreshed and merged first, so an entry marked
     * SKIPPED_AS_DUPLICATE shows the message entries copied from its covering request.
     */
    @GetMapping(value = "/result/{pollingRequestId}/{testRunOrRecordingRequestId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageEntryPollingRequests(
        @PathVariable("pollingRequestId") String pollingRequestId,
        @PathVariable("testRunOrRecordingRequestId") String testRunOrRecordingRequestId
    ) {
        log.info("GET /api/polling/result/{}/{}", pollingRequestId, testRunOrRecordingRequestId);

        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);

        // Searches agent by agent and integration object by integration object, checking test runs
        // before recording requests, and returns the values of the first entry whose entity id
        // matches; if an id matched both kinds, the test run entry would be returned.
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (testRunPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(testRunPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (recordingRequestPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(recordingRequestPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
            }
        }
        // Reached only when no test run or recording request entry in the request has the given
        // id.
        throw new ApplicationException(
            String.format(
                "Can't find message entry polling request for owner entity with id %s. Global polling request id: %s",
                testRunOrRecordingRequestId,
                pollingRequestId
            )
        );
    }



    /**
     * Marks a whole global polling request, or one agent, integration object, recording request or
     * test run part of it, as NEED_TO_CANCEL and writes the global request back to the map. Only
     * the status is set here; the handler returns without waiting for polling to stop.
     */
    @PostMapping(value = "/cancel-polling-request", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelPollingRequest(@RequestBody CancelPollingRequestRequest cancelPollingRequestRequest) {
        log.debug("POST /api/polling/cancel-polling-request. Body: {}", cancelPollingRequestRequest);

        String organizationId = userService.retrieveOrganizationId();
        String pollingRequestId = cancelPollingRequestRequest.getPollingRequestId();
        String entityId = cancelPollingRequestRequest.getEntityId();
        EntityType entityType = cancelPollingRequestRequest.getEntityType();

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);
        // Same organization check as getGlobalPollingRequest, done inline without that method's
        // refresh and summary step.
        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(
                String.format("Polling result %s wasn't found!", pollingRequestId)
            );
        }

        // A finished request cannot be cancelled; it falls straight through to the error at the
        // end.
        if (!globalPollingRequest.isFinished()) {
            // A null entity type means the whole global request, and entityId is not read in that
            // case.
            if (entityType == null) {
                wsPollingService.setStatusToGlobalPollingRequest(globalPollingRequest, NEED_TO_CANCEL);
                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                return ResponseDto.create().message("Whole polling request will be canceled");
            }

            // For AGENT, the agent's id is compared; for the other types, every integration object
            // polling request under each agent is loaded and searched. The first match gets
            // NEED_TO_CANCEL, the global request is written back with
            // updateGlobalPollingRequestsMap, and a message naming the cancelled level is
            // returned.
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (EntityType.AGENT.equals(entityType)) {
                    if (agentPollingRequest.getAgent().getId().equals(entityId)) {
                        wsPollingService.setStatusToAgentPollingRequest(agentPollingRequest, NEED_TO_CANCEL);
                        wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                        return ResponseDto.create().message("Agent polling request will be canceled");
                    }
                } else {
                    for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                        if (EntityType.INTEGRATION_OBJECT.equals(entityType)) {
                            if (integrationObjectPollingRequest.getIntegrationObject().getId().equals(entityId)) {
                                wsPollingService.setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, NEED_TO_CANCEL);
                                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                return ResponseDto.create().message("Integration object polling request will be canceled");
                            }
                        } else if (EntityType.RECORDING_REQUEST.equals(entityType)) {
                            for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                                if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(entityId)) {
                                    // Entity-level statuses are set together with the owning
                                    // integration object polling request, which the agent and
                                    // global level calls do not receive.
                                    wsPollingService.setStatusToAbstractEntityPollingRequest(
                                        recordingRequestPollingRequest,
                                        NEED_TO_CANCEL,
                                        integrationObjectPollingRequest
                                    );
                                    wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                    return ResponseDto.create().message("Recording request polling request will be canceled");
                                }
                            }
                        } else if (EntityType.TEST_RUN.equals(entityType)) {
                            for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                                if (testRunPollingRequest.getTestRun().getId().equals(entityId)) {
                                    wsPollingService.setStatusToAbstractEntityPollingRequest(
                                        testRunPollingRequest,
                                        NEED_TO_CANCEL,
                                        integrationObjectPollingRequest
                                    );
                                    wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                    return ResponseDto.create().message("Test run polling request will be canceled");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when the request is finished, when no part matches entityId, or when entityType
        // is none of the handled values. For example, entityType TEST_RUN with an id that belongs
        // only to a recording request ends here.
        throw new ApplicationException(
            String.format("Cannot cancel request by the following parameters: pollingRequestId = %s, entityId = %s, entityType = %s", pollingRequestId, entityId, entityType)
        );
    }



    /**
     * Fetches a global polling request by id and raises the same not-found error when it is absent
     * or belongs to another organization. For an unfinished request, each unfinished agent polling
     * request has its results aggregated, and finished agents are left untouched. The request is
     * summarized in every case, so callers receive current totals.
     */
    private GlobalPollingRequest getGlobalPollingRequest(String pollingRequestId, String organizationId) {
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);
        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(
                String.format("Polling result %s wasn't found!", pollingRequestId)
            );
        }

        if (!globalPollingRequest.isFinished()) {
            // refresh results of the agents that are still polling
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (!agentPollingRequest.isFinished()) {
                    wsPollingService.aggregateResultsForAgentPollingRequest(agentPollingRequest);
                }
            }
        }
        wsPollingService.summarizePollingResults(globalPollingRequest);

        return globalPollingRequest;
    }

    /**
     * For each SKIPPED test run or recording request entry of the main request whose entity id
     * also appears in a covering request, copies the covering entry's counts, statistics and
     * message entries and marks the entry SKIPPED_AS_DUPLICATE. It changes the main request's
     * entries in place and returns nothing.
     */
    private void mergeGlobalPollingRequestIfNecessary(GlobalPollingRequest mainGlobalPollingRequest) {
        // Without covering requests there is nothing to merge, and the main request is left as it
        // is.
        if (CollectionUtils.isEmpty(mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            return;
        }

        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        // Each covering request is loaded through getGlobalPollingRequest, so it is refreshed and
        // summarized too; a missing covering request, or one from another organization, aborts the
        // whole call with ApplicationException.
        for (String pollingRequestId : mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds()) {
            GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, mainGlobalPollingRequest.getOrganizationId());
            globalPollingRequests.add(globalPollingRequest);
        }

        // Maps from entity id to entry, one per type. If several covering requests hold the same
        // entity id, the one visited last overwrites the earlier ones; for example, covering
        // requests G1 then G2 that both hold test run T1 leave G2's T1 entry.
        Map<String, TestRunPollingRequest> testRunPollingRequestMap = new HashMap<>();
        Map<String, RecordingRequestPollingRequest> recordingRequestPollingRequestMap = new HashMap<>();
        for (GlobalPollingRequest globalPollingRequest : globalPollingRequests) {
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                    IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                    for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                        testRunPollingRequestMap.put(testRunPollingRequest.getEntityId(), testRunPollingRequest);
                    }
                    for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                        recordingRequestPollingRequestMap.put(recordingRequestPollingRequest.getEntityId(), recordingRequestPollingRequest);
                    }
                }
            }
        }

        // Only SKIPPED entries are touched, so entries the main request polled itself keep their
        // own results, and an entry already marked SKIPPED_AS_DUPLICATE fails the SKIPPED test
        // here.
        for (AgentPollingRequest agentPollingRequest : mainGlobalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (SKIPPED.equals(testRunPollingRequest.getStatus()) && testRunPollingRequestMap.containsKey(testRunPollingRequest.getEntityId())) {
                        TestRunPollingRequest coveringTestRunPollingRequest = testRunPollingRequestMap.get(testRunPollingRequest.getEntityId());
                        // The status is set here because mergeAbstractEntityPollingRequest copies
                        // counts, statistics and message entries but not the status.
                        testRunPollingRequest.setStatus(SKIPPED_AS_DUPLICATE);
                        mergeAbstractEntityPollingRequest(testRunPollingRequest, coveringTestRunPollingRequest);
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (SKIPPED.equals(recordingRequestPollingRequest.getStatus()) && recordingRequestPollingRequestMap.containsKey(recordingRequestPollingRequest.getEntityId())) {
                        RecordingRequestPollingRequest coveringRecordingRequestPollingRequest = recordingRequestPollingRequestMap.get(recordingRequestPollingRequest.getEntityId());
                        recordingRequestPollingRequest.setStatus(SKIPPED_AS_DUPLICATE);
                        mergeAbstractEntityPollingRequest(recordingRequestPollingRequest, coveringRecordingRequestPollingRequest);
                    }
                }
            }
        }
    }

    /**
     * Copies the polled and required counts and the polling statistics from the covering entry
     * onto the skipped entry, then replaces the contents of its message entry map.
     */
    private void mergeAbstractEntityPollingRequest(
        AbstractEntityPollingRequest abstractEntityPollingRequest,
        AbstractEntityPollingRequest coveringAbstractEntityPollingRequest
    ) {
        abstractEntityPollingRequest.setCountOfPolledMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfPolledMessagesOrGroups());
        abstractEntityPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfRequiredForPollingMessagesOrGroups());
        abstractEntityPollingRequest.setPollingStatistics(coveringAbstractEntityPollingRequest.getPollingStatistics());
        // The map is cleared before putAll, so no message entry of the skipped request's own
        // remains alongside the copied ones.
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().clear();
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().putAll(coveringAbstractEntityPollingRequest.getMessageEntryPollingRequestMap());
    }

    /**
     * Debug mode allows at most one recording request or one test run, and no testing template
     * runs; each violation throws IllegalArgumentException with its own message, and nothing is
     * checked when debug mode is off. For example, recordingRequestIds [R1] alone passes, [R1, R2]
     * fails the size check, and [R1] with testRunIds [T1] fails the mixed check. All three
     * collections must be non-null here, and a request with all three empty passes this check only
     * to be rejected later in pollMessages.
     */
    private void validateDebugMode(PollMessagesAndResultsRequestV1 request) {
        if (!request.isDebugMode()) {
            return;
        }
        if (!request.getTestingTemplateRunIds().isEmpty()) {
            throw new IllegalArgumentException(
                "It's not possible to use debug mode for polling because test suite run ids are not empty in polling request. Debug is possible only for 1 recording request or 1 test run."
            );
        } else if (!request.getRecordingRequestIds().isEmpty() && !request.getTestRunIds().isEmpty()) {
            throw new IllegalArgumentException(
                "It's not possible to use debug mode for polling because both recording request ids and test run ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run."
            );
        } else if (request.getRecordingRequestIds().size() > 1) {
            throw new IllegalArgumentException(
                "It's not possible to use debug mode for polling because several recording request ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run."
            );
        } else if (request.getTestRunIds().size() > 1) {
            throw new IllegalArgumentException(
                "It's not possible to use debug mode for polling because several test run ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run."
            );
        }
    }
}
