/*
 * Switches CPI iflows of an organization to TRACE log level while recordings or test runs on them
 * still await messages. It loads the CPI agents that enabled trace mode with a positive timeout,
 * the started recordings with pending inbound messages, and the unfinished test runs inside the
 * widest timeout window, each grouped by agent id. For each agent it gathers iflows from
 * recordings and test runs newer than that agent's own window. It then sends them to the CPI
 * client in a single call per agent. A failure is logged for that agent and the loop continues
 * with the next one.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIflowStatusUpdateService {

    private final AgentDao agentDao;
    private final RecordingRequestDao recordingRequestDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Camel binds organizationId from the message header of the same name.
     */
    public void updateStatusesToTraceLevel(@Header("organizationId") String organizationId) {
        log.debug("#updateStatusesToTraceLevel(String organizationId): {}", organizationId);

        boolean batchMode = false;

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> cpiAgents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        // Filters the list in place; agents whose timeout is null or not above zero are dropped,
        // so the timeout read in the loop below is non-null and positive.
        CollectionUtils.filter(
            cpiAgents,
            agent -> agent.getDeserializedAdditionalData().isKeepIflowInTraceModeForActiveRecordingAndTesting()
                && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() != null
                && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() > 0
        );

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));

        //only recordings with unfinished message runs are taking into account
        Map<String, List<RecordingRequest>> agentIdToRecordingRequestsMap = Utils.buildIdToObjectsMapFromList(
            ListUtils.select(
                recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode),
                recordingRequest -> recordingRequest.getMessageCount() > 0 &&
                    recordingRequest.getReceivedInboundCount() < recordingRequest.getMessageCount()
            ),
            RecordingRequest::getAgentId
        );

        // Starts at now and moves back to the earliest window start of any agent, so one test-run
        // query covers every agent's window. Example: timeouts of 2 and 24 hours give left bounds
        // now-2h and now-24h, and the minimum becomes now-24h.
        Date minimumLeftBoundDate = new Date();
        Map<Agent, Date> agentToLeftBoundDateMap = new HashMap<>();
        for (Agent agent : cpiAgents) {
            // The timeout counts hours and becomes milliseconds here; for 3 hours that is
            // 3*60*60*1000 = 10,800,000 ms subtracted from now.
            Date leftBoundDate = new Date(System.currentTimeMillis() - agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() * 60 * 60 * 1000);
            if (leftBoundDate.before(minimumLeftBoundDate)) {
                minimumLeftBoundDate = leftBoundDate;
            }
            agentToLeftBoundDateMap.put(agent, leftBoundDate);
        }

        // Test runs with UNFINISHED status and a date between the earliest left bound and now;
        // each agent's narrower window is applied later in the test-run helper.
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setStatus(TestRunStatus.UNFINISHED.name());
        testRunSearchCriteria.setStartDate(minimumLeftBoundDate);
        testRunSearchCriteria.setEndDate(new Date());
        // Keyed by the test system agent id, so test runs are later matched to the agent through
        // that id and not through a general agent id.
        Map<String, List<TestRun>> testAgentIdToTestRunsMap = Utils.buildIdToObjectsMapFromList(
            testRunDao.searchByCriteria(testRunSearchCriteria, batchMode),
            TestRun::getTestSystemAgentId
        );

        // Declared outside the try so the catch block can log the iflow names collected for the
        // agent that failed.
        Set<CpiIntegrationObjectData> cpiIntegrationObjectDataSet = new HashSet<>();

        for (Map.Entry<Agent, Date> agentToLeftBoundDate : agentToLeftBoundDateMap.entrySet()) {
            try {
                // A fresh mutable list is passed when an agent has no entry because the helpers
                // filter their input in place; the set keeps an iflow found by both a recording
                // and a test run only once, as judged by CpiIntegrationObjectData equality.
                cpiIntegrationObjectDataSet = new HashSet<>(
                    getIFlowsForUpdatingLogLevelFromRecordingRequests(
                        organizationId,
                        agentIdToRecordingRequestsMap.getOrDefault(agentToLeftBoundDate.getKey().getId(), new ArrayList<>()),
                        agentToLeftBoundDate.getValue(),
                        batchMode
                    )
                );
                cpiIntegrationObjectDataSet.addAll(
                    getIFlowsForUpdatingLogLevelFromTestRuns(
                        organizationId,
                        testAgentIdToTestRunsMap.getOrDefault(agentToLeftBoundDate.getKey().getId(), new ArrayList<>()),
                        agentToLeftBoundDate.getValue(),
                        batchMode
                    )
                );
                // Each iflow is identified to CPI by its technical name and the runtime location
                // id from its deserialized additional data.
                List<IFlowRuntimeData> iFlowRuntimeDataList = cpiIntegrationObjectDataSet.stream()
                    .map(cpiIntegrationObjectData -> new IFlowRuntimeData(
                        cpiIntegrationObjectData.getTechnicalName(),
                        cpiIntegrationObjectData.getDeserializedAdditionalData().getRuntimeLocationId()
                    ))
                    .toList();
                // The request context is built from the agent, so the iflows of each agent are
                // sent with that agent's connection details.
                cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                    requestContextCreationService.createRequestContext(agentToLeftBoundDate.getKey()),
                    iFlowRuntimeDataList
                );
            } catch (Exception ex) {
                // Catches any exception, including a failed cast or lookup in the helpers, logs
                // the agent's system id with the iflow names, and moves on.
                log.error(
                    String.format(
                        "Error occurred while updating log level to TRACE mode on agent %s for iflows %s: %s",
                        agentToLeftBoundDate.getKey().getSystemId(),
                        Utils.getValuesList(cpiIntegrationObjectDataSet, CpiIntegrationObjectData::getTechnicalName),
                        ex.getMessage()
                    ),
                    ex
                );
            }
        }
    }

    /**
     * Keeps only recordings created after the agent's left bound, removing the others from the
     * passed list itself, then loads their integration objects with object data and test
     * configuration. Each loaded object's sender scenario is added, and the CPI data of the
     * combined distinct objects is returned.
     */
    private List<CpiIntegrationObjectData> getIFlowsForUpdatingLogLevelFromRecordingRequests(String organizationId, List<RecordingRequest> recordingRequests, Date leftBoundDate, boolean batchMode) {
        CollectionUtils.filter(
            recordingRequests,
            recordingRequest -> leftBoundDate.before(recordingRequest.getCreationDate())
        );
        // With no recordings left, the DAO query is skipped and an empty list comes back.
        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(recordingRequests, RecordingRequest::getAgentObjectId));

            List<IntegrationObject> iflowIntegrationObjectsFromRecordings = integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode);

            List<IntegrationObject> senderIflowIntegrationObjects = new ArrayList<>();
            iflowIntegrationObjectsFromRecordings.forEach(
                integrationObject -> {
                    // Must run before the null check, since it is what fills the sender scenario
                    // when one applies; objects without one contribute only themselves.
                    integrationObjectModelInitializationService.initSenderScenarioIfNeeds(integrationObject);
                    if (integrationObject.getSenderScenario() != null) {
                        senderIflowIntegrationObjects.add(integrationObject.getSenderScenario());
                    }
                }
            );

            // distinct() removes an object that appears both as a recorded iflow and as another
            // one's sender scenario, based on IntegrationObject equality.
            return Stream.of(iflowIntegrationObjectsFromRecordings, senderIflowIntegrationObjects)
                .flatMap(Collection::stream)
                .distinct()
                .map(IntegrationObject::getCpiIntegrationObjectData)
                .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Keeps test runs dated after the left bound, then keeps the test object of each run that
     * still has at least one NOT_SENT message run; this costs one count query per remaining test
     * run.
     */
    private List<CpiIntegrationObjectData> getIFlowsForUpdatingLogLevelFromTestRuns(String organizationId, List<TestRun> testRuns, Date leftBoundDate, boolean batchMode) {
        CollectionUtils.filter(
            testRuns,
            testRun -> leftBoundDate.before(testRun.getRunDate())
        );
        // A set, so a test object shared by several qualifying runs is queried only once.
        Set<String> cpiIntegrationObjectIds = new HashSet<>();
        testRuns.forEach(
            testRun -> {
                MessageRunFilter messageRunFilter = new MessageRunFilter(organizationId);
                messageRunFilter.setTestRunId(testRun.getId());
                messageRunFilter.setRunStatus(MessageRunStatus.NOT_SENT.name());
                if (messageRunDao.getCountOfMessageRunsByFilter(messageRunFilter, batchMode) > 0) {
                    cpiIntegrationObjectIds.add(testRun.getTestObjectId());
                }
            }
        );
        // Unlike the recording helper, test configuration is not initialized here; only object
        // data is needed for the cast below.
        if (CollectionUtils.isNotEmpty(cpiIntegrationObjectIds)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(cpiIntegrationObjectIds));
            // Assumes the object data of these objects is CPI data; any other type throws
            // ClassCastException, which the caller's catch logs for that agent.
            return Utils.getValuesList(
                integrationObjectDao.selectHcpObjectsByCriteria(
                    integrationObjectSearchCriteria,
                    batchMode
                ),
                integrationObject -> (CpiIntegrationObjectData) integrationObject.getObjectData()
            );
        }
        return new ArrayList<>();
    }
}
