/*
 * createAndRegisterGlobalPollingRequest builds the whole tree for one organization and stores it.
 * The two prepare methods call it for system-made requests with DO_NOT_REGISTER.
 * pollGlobalPollingRequest then walks the agents and their integration object requests in order
 * and dispatches each to the CPI or PI polling service. Statuses are rolled upward by
 * aggregateResultsForAgentPollingRequest and summarizePollingResults. Integration object requests
 * live only in this instance's cache, while the global request is written to the shared Hazelcast
 * map at registration and again after polling. Cancellation is read back from that map while
 * polling runs.
 */
package com.garravan.irt.testing.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.pro.dto.prodcomponent.CheckMessagesRequest;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.polling.cpi.CpiWsPollingService;
import com.garravan.irt.testing.polling.pi.PiWsPollingService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Polls the messages of recording requests and the results of test runs from the systems of their
 * agents. A global polling request (Hazelcast map "globalPollingRequests") holds one request per
 * agent, that one the ids of its integration object requests (IntegrationObjectPollingCache), and
 * those the requests per recording request and test run. An entity already polled by an unfinished
 * global request is SKIPPED and that request is noted as covering it. Any level marked
 * NEED_TO_CANCEL is stopped at the next message group and ends CANCELED.
 */
@Slf4j
@Service("wsPollingService")
@RequiredArgsConstructor
public class WsPollingService {

    /**
     * Public, so other code can open the same Hazelcast map, whose entries are keyed by polling
     * request id.
     */
    public static final String GLOBAL_POLLING_REQUESTS_MAP = "globalPollingRequests";

    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    private final AgentDao agentDao;
    private final OrganizationDao organizationDao;
    private final IntegrationObjectService integrationObjectService;
    /**
     * Holds the integration object requests of this instance only; the global request keeps just
     * their ids.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;
    private final HazelcastInstance hazelcastInstance;
    private final PiWsPollingService piWsPollingService;
    private final CpiWsPollingService cpiWsPollingService;

    public GlobalPollingRequest createAndRegisterGlobalPollingRequest(CheckMessagesRequest checkMessagesRequest, String organizationId, String userName) {
        // The recording request search runs only when ids were given.
        List<RecordingRequest> recordingRequests = checkMessagesRequest.getRecordingRequestIds().isEmpty() ? List.of()
            : recordingRequestDao.searchByCriteria(recordingRequestCriteria(organizationId, checkMessagesRequest.getRecordingRequestIds(), null), false);
        List<TestRun> testRuns = new ArrayList<>();
        // Test runs come from two searches, by test run id and by testing template run id. A run
        // found by both is kept once, and the copy from the id search is the one kept.
        if (!checkMessagesRequest.getTestRunIds().isEmpty() || !checkMessagesRequest.getTestingTemplateRunIds().isEmpty()) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            if (!checkMessagesRequest.getTestRunIds().isEmpty()) {
                testRunSearchCriteria.setTestRunIds(new ArrayList<>(checkMessagesRequest.getTestRunIds()));
                testRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, false));
            }
            if (!checkMessagesRequest.getTestingTemplateRunIds().isEmpty()) {
                // A fresh criteria object, so the template search is not narrowed by the test run
                // ids set above.
                testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(checkMessagesRequest.getTestingTemplateRunIds()));
                testRunDao.searchByCriteria(testRunSearchCriteria, false).stream()
                    .filter(testRun -> testRuns.stream().noneMatch(known -> known.getId().equals(testRun.getId())))
                    .forEach(testRuns::add);
            }
        }
        // Ids that match nothing in the organization are dropped silently; only an entirely empty
        // result fails.
        if (recordingRequests.isEmpty() && testRuns.isEmpty()) {
            throw new ApplicationException("None of the recording requests and test runs to poll was found");
        }

        GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest();
        // A random UUID identifies the request, both in the Hazelcast map and as the owner id of
        // its integration object requests.
        globalPollingRequest.setPollingRequestId(UUID.randomUUID().toString());
        globalPollingRequest.setOrganizationId(organizationId);
        globalPollingRequest.setCreatedBy(userName);
        globalPollingRequest.setCreationDate(new Date());
        globalPollingRequest.setIgnoreMessagesCache(checkMessagesRequest.isIgnoreMessagesCache());
        globalPollingRequest.setDebugMode(checkMessagesRequest.isDebugMode());
        globalPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);

        // LinkedHashMaps keep agents and integration objects in the order first met, which is the
        // order polling later walks them.
        Map<String, AgentPollingRequest> agentPollingRequests = new LinkedHashMap<>();
        Map<String, IntegrationObjectPollingRequest> integrationObjectPollingRequests = new LinkedHashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            // Recording requests pass no agent id, so they use the integration object's own agent.
            IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingRequest(
                globalPollingRequest, recordingRequest.getAgentObjectId(), null, agentPollingRequests, integrationObjectPollingRequests
            );
            RecordingRequestPollingRequest recordingRequestPollingRequest = new RecordingRequestPollingRequest(
                globalPollingRequest.getPollingRequestId(), recordingRequest.getCreationDate(), recordingRequest
            );
            // The number of messages or groups to poll comes from the recording request's message
            // count.
            recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(recordingRequest.getMessageCount());
            integrationObjectPollingRequest.getRecordingRequestPollingRequests().add(recordingRequestPollingRequest);
        }
        for (TestRun testRun : testRuns) {
            // A test run may name an agent to connect to. Because the agent id is part of the key,
            // that gives a separate integration object request. Example: a recording request on
            // object o1 maps to "o1|null", while a test run on o1 with agent a2 maps to "o1|a2".
            IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingRequest(
                globalPollingRequest, testRun.getTestObjectId(), testRun.getIdOfAgentToConnect(), agentPollingRequests, integrationObjectPollingRequests
            );
            integrationObjectPollingRequest.getTestRunPollingRequests().add(
                new TestRunPollingRequest(globalPollingRequest.getPollingRequestId(), testRun.getRunDate(), testRun)
            );
        }

        // Becomes true as soon as one entity is not covered by another unfinished request.
        boolean somethingToPoll = false;
        for (IntegrationObjectPollingRequest integrationObjectPollingRequest : integrationObjectPollingRequests.values()) {
            for (AbstractEntityPollingRequest entityPollingRequest : entityPollingRequests(integrationObjectPollingRequest)) {
                entityPollingRequest.setIgnoreMessagesCache(checkMessagesRequest.isIgnoreMessagesCache());
                // Coverage is looked up only in this instance's cache, so only requests registered
                // on this instance are seen.
                String coveringGlobalPollingRequestId = findCoveringGlobalPollingRequestId(entityPollingRequest.getEntityId());
                if (coveringGlobalPollingRequestId != null) {
                    // A covered entity is finished at once as SKIPPED and is never polled by this
                    // request.
                    entityPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                    entityPollingRequest.setFinished(true);
                    entityPollingRequest.setReason("Already polled by polling request " + coveringGlobalPollingRequestId);
                    // Each covering id is recorded once, even when it covers several entities.
                    if (!globalPollingRequest.getCoveringGlobalPollingRequestIds().contains(coveringGlobalPollingRequestId)) {
                        globalPollingRequest.getCoveringGlobalPollingRequestIds().add(coveringGlobalPollingRequestId);
                    }
                } else {
                    entityPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                    somethingToPoll = true;
                }
            }
        }
        // Agent requests are attached even when all of their entities were skipped.
        globalPollingRequest.getAgentPollingRequests().addAll(agentPollingRequests.values());

        if (!somethingToPoll) {
            // THROW_AN_ERROR fails with the covering ids. DO_NOT_REGISTER marks the whole tree
            // SKIPPED and finished and returns it without touching the cache or the map. Any other
            // strategy marks it the same way but still stores it in the cache and the map below.
            switch (checkMessagesRequest.getSkippedGlobalPollingRequestsRegistrationStrategy()) {
                case THROW_AN_ERROR -> throw new ApplicationException(String.format(
                    "All recording requests and test runs are already being polled by polling requests %s", globalPollingRequest.getCoveringGlobalPollingRequestIds()
                ));
                case DO_NOT_REGISTER -> {
                    finish(globalPollingRequest, integrationObjectPollingRequests.values(), WsPollingStatus.SKIPPED);
                    return globalPollingRequest;
                }
                default -> finish(globalPollingRequest, integrationObjectPollingRequests.values(), WsPollingStatus.SKIPPED);
            }
        }
        // Cache first, then the map. From here on, findCoveringGlobalPollingRequestId treats the
        // unfinished entities of these requests as covered.
        integrationObjectPollingRequests.values().forEach(integrationObjectPollingCache::put);
        updateGlobalPollingRequestsMap(globalPollingRequest, hazelcastInstance.getMap(GLOBAL_POLLING_REQUESTS_MAP));
        return globalPollingRequest;
    }

    /**
     * The global polling request the scheduled polling makes for the started recording requests
     * of the active organizations: one per organization, or none when nothing is started or all is
     * being polled already. It takes the place of the agents' own recording.
     */
    public List<GlobalPollingRequest> prepareGlobalPollingRequestsForStartedRecordingRequests() {
        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        // Each active organization is handled on its own; a failure in one is logged and the loop
        // goes on to the next.
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // Only the ids of the organization's STARTED recording requests are collected.
            List<String> recordingRequestIds = Utils.getValuesList(
                recordingRequestDao.searchByCriteria(recordingRequestCriteria(organizationId, null, RecordingStatus.STARTED), false),
                AbstractEntity::getId
            );
            if (recordingRequestIds.isEmpty()) {
                continue;
            }
            try {
                // Created by "SYSTEM", with the messages cache not ignored and debug off. With
                // DO_NOT_REGISTER, a fully covered set yields a finished request that is neither
                // stored nor returned.
                GlobalPollingRequest globalPollingRequest = createAndRegisterGlobalPollingRequest(
                    CheckMessagesRequest.create(recordingRequestIds, null, null, false, false, CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.DO_NOT_REGISTER),
                    organizationId,
                    "SYSTEM"
                );
                if (!globalPollingRequest.isFinished()) {
                    globalPollingRequests.add(globalPollingRequest);
                }
            } catch (Exception ex) {
                log.error("Couldn't prepare the polling of the started recording requests of organization {}: {}", organizationId, ExceptionUtils.getMessage(ex));
            }
        }
        return globalPollingRequests;
    }

    /**
     * The global polling request for the results of a test run whose messages were sent, as the
     * polling endpoint makes it for test run ids; none when the run is being polled already.
     */
    public List<GlobalPollingRequest> prepareGlobalPollingRequestForSentTestRun(@Header("testRunId") String testRunId, @Header("organizationId") String organizationId) {
        try {
            // The parameters are bound from the Camel message headers. Any exception, including
            // "nothing found", is logged and turns into an empty list, so the caller always gets a
            // list of zero or one request.
            GlobalPollingRequest globalPollingRequest = createAndRegisterGlobalPollingRequest(CheckMessagesRequest.create(null, List.of(testRunId), null, false, false,
                CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.DO_NOT_REGISTER), organizationId, "SYSTEM");
            return globalPollingRequest.isFinished() ? List.of() : List.of(globalPollingRequest);
        } catch (Exception ex) {
            log.error("Couldn't prepare the polling of the results of test run {}: {}", testRunId, ExceptionUtils.getMessage(ex));
            return List.of();
        }
    }

    /**
     * Polls every agent of the global request in turn, then marks it finished.
     */
    public void pollGlobalPollingRequest(@Header("globalPollingRequestId") String globalPollingRequestId) {
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap(GLOBAL_POLLING_REQUESTS_MAP);
        // The request read here is written back to the map only at the end, so its changes are not
        // visible in the map while polling runs.
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(globalPollingRequestId);
        // Unknown or already finished requests are ignored, so repeated triggers for the same id
        // do nothing.
        if (globalPollingRequest == null || globalPollingRequest.isFinished()) {
            return;
        }
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            // Agents finished earlier, such as ones whose entities were all skipped at creation,
            // are passed over.
            if (agentPollingRequest.isFinished()) {
                continue;
            }
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                // Integration object requests are resolved by id from this instance's cache.
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                if (integrationObjectPollingRequest.isFinished()) {
                    continue;
                }
                // Cancellation is checked before each integration object. A NEED_TO_CANCEL on the
                // global request or on this agent's request in the Hazelcast map, or on the
                // integration object request itself, ends it CANCELED without polling.
                if (isCancelled(globalPollingRequestId, agentPollingRequest.getAgent().getId()) || WsPollingStatus.NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
                    finish(integrationObjectPollingRequest, WsPollingStatus.CANCELED, null);
                    continue;
                }
                // Polling is synchronous, one integration object after another.
                pollIntegrationObject(agentPollingRequest.getAgent(), integrationObjectPollingRequest, globalPollingRequestId);
            }
            // Aggregated after each agent, so its status is settled before the next agent starts.
            aggregateResultsForAgentPollingRequest(agentPollingRequest);
        }
        // Runs before finished is set. It leaves the status alone when this copy already says
        // NEED_TO_CANCEL or CANCELED.
        summarizePollingResults(globalPollingRequest);
        globalPollingRequest.setFinished(true);
        // The map is read again because a cancel may have arrived during polling. Without this,
        // the put below would replace that NEED_TO_CANCEL with the summarized status; instead the
        // stored request ends CANCELED.
        GlobalPollingRequest current = globalPollingRequestsMap.get(globalPollingRequestId);
        if (current != null && WsPollingStatus.NEED_TO_CANCEL.equals(current.getStatus())) {
            globalPollingRequest.setStatus(WsPollingStatus.CANCELED);
        }
        updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
    }

    /**
     * An agent request is finished when all its integration object requests are; it FAILED when
     * one of them failed, is CANCELED when one was canceled and else FINISHED.
     */
    public void aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        // Ids missing from the cache are ignored. If none resolve, or any resolved request is
        // unfinished, the agent request is left unchanged.
        List<IntegrationObjectPollingRequest> integrationObjectPollingRequests = agentPollingRequest.getIntegrationObjectPollingRequestIds().stream()
            .map(integrationObjectPollingCache::get)
            .filter(Objects::nonNull)
            .toList();
        if (integrationObjectPollingRequests.isEmpty() || !integrationObjectPollingRequests.stream().allMatch(IntegrationObjectPollingRequest::isFinished)) {
            return;
        }
        agentPollingRequest.setFinished(true);
        // Example: [FINISHED, CANCELED, FAILED] gives FAILED, and [SKIPPED, FINISHED] gives
        // FINISHED.
        agentPollingRequest.setStatus(worstStatus(integrationObjectPollingRequests.stream().map(IntegrationObjectPollingRequest::getStatus).toList()));
        // The first non-null error message, in id order, becomes the agent's error.
        agentPollingRequest.setErrorMessage(integrationObjectPollingRequests.stream().map(IntegrationObjectPollingRequest::getErrorMessage)
            .filter(Objects::nonNull).findFirst().orElse(null));
    }

    /**
     * The status of the global request follows its agents': IN_PROGRESS while one is polling,
     * else the worst of theirs; a request asked to cancel keeps NEED_TO_CANCEL until it stops.
     */
    public void summarizePollingResults(GlobalPollingRequest globalPollingRequest) {
        // Nothing changes when there are no agents. A request that is cancelling or cancelled
        // keeps its status, so summarizing cannot undo a cancel.
        if (globalPollingRequest.getAgentPollingRequests().isEmpty() || WsPollingStatus.NEED_TO_CANCEL.equals(globalPollingRequest.getStatus())
            || WsPollingStatus.CANCELED.equals(globalPollingRequest.getStatus())) {
            return;
        }
        boolean allFinished = globalPollingRequest.getAgentPollingRequests().stream().allMatch(AgentPollingRequest::isFinished);
        // Example: one agent still unfinished gives IN_PROGRESS. All finished with [FINISHED,
        // SKIPPED] gives FINISHED.
        globalPollingRequest.setStatus(allFinished
            ? worstStatus(globalPollingRequest.getAgentPollingRequests().stream().map(AgentPollingRequest::getStatus).toList())
            : WsPollingStatus.IN_PROGRESS);
        // The error message is copied only once all agents are finished, taking the first non-null
        // one in agent order.
        if (allFinished) {
            globalPollingRequest.setErrorMessage(globalPollingRequest.getAgentPollingRequests().stream().map(AgentPollingRequest::getErrorMessage)
                .filter(Objects::nonNull).findFirst().orElse(null));
        }
    }

    public void setStatusToGlobalPollingRequest(GlobalPollingRequest globalPollingRequest, WsPollingStatus status) {
        globalPollingRequest.setStatus(status);
    }

    public void setStatusToAgentPollingRequest(AgentPollingRequest agentPollingRequest, WsPollingStatus status) {
        agentPollingRequest.setStatus(status);
    }

    public void setStatusToIntegrationObjectPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus status) {
        integrationObjectPollingRequest.setStatus(status);
    }

    public void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest entityPollingRequest, WsPollingStatus status,
                                                       IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        // Locks the integration object request, the same monitor finish uses, so a status change
        // cannot interleave with finishing that request's entities.
        synchronized (integrationObjectPollingRequest) {
            entityPollingRequest.setStatus(status);
        }
    }

    public void updateGlobalPollingRequestsMap(GlobalPollingRequest globalPollingRequest, IMap<String, GlobalPollingRequest> globalPollingRequestsMap) {
        // put overwrites whatever the map holds for that id with this object as a whole.
        globalPollingRequestsMap.put(globalPollingRequest.getPollingRequestId(), globalPollingRequest);
    }

    private void pollIntegrationObject(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest, String globalPollingRequestId) {
        try {
            // Any CPI platform goes to the CPI service and PRO goes to the PI service. Any other
            // platform throws here and ends FAILED in the catch below.
            if (agent.getPlatform().isCpi()) {
                cpiWsPollingService.poll(agent, integrationObjectPollingRequest);
            } else if (Platform.PRO.equals(agent.getPlatform())) {
                piWsPollingService.poll(agent, integrationObjectPollingRequest);
            } else {
                throw new ApplicationException(String.format("Messages of %s systems can't be polled", agent.getPlatform()));
            }
            // Entities the platform service left unfinished are closed here: NEED_TO_CANCEL
            // becomes CANCELED, and any other status becomes FINISHED.
            for (AbstractEntityPollingRequest entityPollingRequest : entityPollingRequests(integrationObjectPollingRequest)) {
                if (!entityPollingRequest.isFinished()) {
                    entityPollingRequest.setFinished(true);
                    entityPollingRequest.setStatus(WsPollingStatus.NEED_TO_CANCEL.equals(entityPollingRequest.getStatus()) ? WsPollingStatus.CANCELED : WsPollingStatus.FINISHED);
                }
            }
            // The request ends CANCELED if the global or agent request was asked to cancel
            // meanwhile. Since every entity is finished by now, finish changes only the request
            // itself.
            finish(integrationObjectPollingRequest, isCancelled(globalPollingRequestId, agent.getId()) ? WsPollingStatus.CANCELED : WsPollingStatus.FINISHED, null);
        } catch (Exception ex) {
            log.error("Polling of integration object {} failed: ", integrationObjectPollingRequest.getIntegrationObject().getTitle(), ex);
            integrationObjectPollingRequest.logProgress("Polling failed: " + ExceptionUtils.getMessage(ex));
            finish(integrationObjectPollingRequest, WsPollingStatus.FAILED, ExceptionUtils.getMessage(ex));
        }
    }

    private boolean isCancelled(String globalPollingRequestId, String agentId) {
        // Reads the current state from the Hazelcast map rather than the caller's copy. A request
        // no longer in the map counts as not cancelled.
        GlobalPollingRequest current = hazelcastInstance.<String, GlobalPollingRequest>getMap(GLOBAL_POLLING_REQUESTS_MAP).get(globalPollingRequestId);
        return current != null && (WsPollingStatus.NEED_TO_CANCEL.equals(current.getStatus())
            || current.getAgentPollingRequests().stream().anyMatch(agentPollingRequest ->
                agentPollingRequest.getAgent().getId().equals(agentId) && WsPollingStatus.NEED_TO_CANCEL.equals(agentPollingRequest.getStatus())));
    }

    private IntegrationObjectPollingRequest integrationObjectPollingRequest(
        GlobalPollingRequest globalPollingRequest,
        String integrationObjectId,
        String agentId,
        Map<String, AgentPollingRequest> agentPollingRequests,
        Map<String, IntegrationObjectPollingRequest> integrationObjectPollingRequests
    ) {
        // Returns the request for an object and agent pair, creating it and its agent request on
        // first use. The agent id may be null, which gives a key such as "o1|null".
        String key = integrationObjectId + "|" + agentId;
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingRequests.get(key);
        if (integrationObjectPollingRequest != null) {
            return integrationObjectPollingRequest;
        }
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(integrationObjectId, globalPollingRequest.getOrganizationId(), false);
        // The agent override is used when given, else the object's own agent, both looked up
        // within the organization.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId != null ? agentId : integrationObject.getAgentId(), globalPollingRequest.getOrganizationId(), false);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent of integration object %s wasn't found", integrationObject.getTitle()));
        }
        // The integration object then carries the agent actually polled, including an override.
        integrationObject.setAgent(agent);

        integrationObjectPollingRequest = new IntegrationObjectPollingRequest();
        integrationObjectPollingRequest.setIntegrationObjectPollingRequestId(UUID.randomUUID().toString());
        integrationObjectPollingRequest.setOwnerGlobalPoolingRequestId(globalPollingRequest.getPollingRequestId());
        integrationObjectPollingRequest.setIntegrationObject(integrationObject);
        integrationObjectPollingRequest.setDebugMode(globalPollingRequest.isDebugMode());
        integrationObjectPollingRequest.setIgnoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache());
        // The URL is taken from the agent's connection properties when the request is created.
        integrationObjectPollingRequest.setUrlOfAgentToConnect(agent.toConnectionProperties().getURL());
        integrationObjectPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
        integrationObjectPollingRequests.put(key, integrationObjectPollingRequest);

        // One agent request per agent id, so integration object requests that resolve to the same
        // agent share it.
        AgentPollingRequest agentPollingRequest = agentPollingRequests.computeIfAbsent(agent.getId(), id -> {
            AgentPollingRequest newAgentPollingRequest = new AgentPollingRequest();
            newAgentPollingRequest.setAgent(agent);
            newAgentPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
            return newAgentPollingRequest;
        });
        agentPollingRequest.getIntegrationObjectPollingRequestIds().add(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
        return integrationObjectPollingRequest;
    }

    private String findCoveringGlobalPollingRequestId(String entityId) {
        // Finds the first unfinished cached request holding an unfinished entity request with this
        // id; its owner counts as covering. Finished entities never cover, so an entity can be
        // polled again once its earlier poll completes. When several requests match, the one
        // returned depends on the map's iteration order.
        return integrationObjectPollingCache.values().stream()
            .filter(integrationObjectPollingRequest -> !integrationObjectPollingRequest.isFinished())
            .filter(integrationObjectPollingRequest -> entityPollingRequests(integrationObjectPollingRequest).stream()
                .anyMatch(entityPollingRequest -> entityPollingRequest.getEntityId().equals(entityId) && !entityPollingRequest.isFinished()))
            .map(IntegrationObjectPollingRequest::getOwnerGlobalPoolingRequestId)
            .findFirst()
            .orElse(null);
    }

    private static void finish(GlobalPollingRequest globalPollingRequest, Collection<IntegrationObjectPollingRequest> integrationObjectPollingRequests, WsPollingStatus status) {
        // Finishes every given integration object request and every agent request with the status,
        // then the global request itself.
        integrationObjectPollingRequests.forEach(integrationObjectPollingRequest -> finish(integrationObjectPollingRequest, status, null));
        globalPollingRequest.getAgentPollingRequests().forEach(agentPollingRequest -> {
            agentPollingRequest.setStatus(status);
            agentPollingRequest.setFinished(true);
        });
        globalPollingRequest.setStatus(status);
        globalPollingRequest.setFinished(true);
    }

    private static void finish(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus status, String errorMessage) {
        // Synchronized on the request, like setStatusToAbstractEntityPollingRequest. Entities
        // already finished keep their status and error, while the request's own status, error and
        // finished flag are always overwritten.
        synchronized (integrationObjectPollingRequest) {
            for (AbstractEntityPollingRequest entityPollingRequest : entityPollingRequests(integrationObjectPollingRequest)) {
                if (!entityPollingRequest.isFinished()) {
                    entityPollingRequest.setStatus(status);
                    entityPollingRequest.setErrorMessage(errorMessage);
                    entityPollingRequest.setFinished(true);
                }
            }
            integrationObjectPollingRequest.setStatus(status);
            integrationObjectPollingRequest.setErrorMessage(errorMessage);
            integrationObjectPollingRequest.setFinished(true);
        }
    }

    private static List<AbstractEntityPollingRequest> entityPollingRequests(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        // A new list on each call, with recording request entries first and then test runs; adding
        // to it does not change the request.
        List<AbstractEntityPollingRequest> entityPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getRecordingRequestPollingRequests());
        entityPollingRequests.addAll(integrationObjectPollingRequest.getTestRunPollingRequests());
        return entityPollingRequests;
    }

    private static RecordingRequestSearchCriteria recordingRequestCriteria(String organizationId, List<String> recordingRequestIds, RecordingStatus status) {
        RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(organizationId);
        // A null id list or a null status leaves that criterion null instead of setting an empty
        // filter.
        criteria.setRecordingRequestIds(recordingRequestIds != null ? new ArrayList<>(recordingRequestIds) : null);
        criteria.setRecordingStatuses(status != null ? List.of(status) : null);
        return criteria;
    }

    private static WsPollingStatus worstStatus(List<WsPollingStatus> statuses) {
        // Precedence is FAILED, then CANCELED, then FINISHED, then SKIPPED. A list with none of
        // these, such as an empty one or only IN_PROGRESS, yields FINISHED.
        for (WsPollingStatus status : List.of(WsPollingStatus.FAILED, WsPollingStatus.CANCELED, WsPollingStatus.FINISHED, WsPollingStatus.SKIPPED)) {
            if (statuses.contains(status)) {
                return status;
            }
        }
        return WsPollingStatus.FINISHED;
    }
}
