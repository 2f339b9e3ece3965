/*
 * Detects build version changes for one agent's components and builds a notification text when any
 * of them changed. The public method fetches the agent's configurations through a request context
 * created for that agent. It turns each non-blank build number into an AgentVersionChangeInfo
 * stamped with the given hour and compares it with the latest stored record of the same build
 * version type for that agent. New or differing versions are inserted, and every comparison is
 * kept as an AgentVersionChangeInfoDelta. The result is an empty string when nothing changed;
 * otherwise NotificationGenerator builds the text from the whole delta list.
 */
package com.garravan.irt.service.agenthistory.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.ConfigurationsClient;
import com.garravan.integration.cpi.entity.configuration.CpiConfigurations;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;
import com.garravan.irt.dao.daowrapper.AgentVersionChangeInfoDao;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.agenthistory.BuildVersionType.API_MANAGEMENT_BUILD_NUMBER;
import static com.garravan.irt.common.model.agenthistory.BuildVersionType.CLOUD_INTEGRATION_BUILD_NUMBER;
import static com.garravan.irt.common.model.agenthistory.BuildVersionType.CLOUD_INTEGRATION_RUNTIME_BUILD_NUMBER;
import static com.garravan.irt.common.model.agenthistory.BuildVersionType.GLOBAL_BUILD_NUMBER;
import static com.garravan.irt.common.model.agenthistory.BuildVersionType.INTEGRATION_ADVISOR_BUILD_NUMBER;

@Slf4j
@Service
@RequiredArgsConstructor
public class BuildVersionsTrackingProcessor {

    private final ConfigurationsClient configurationsClient;
    private final AgentVersionChangeInfoDao agentVersionChangeInfoDao;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The lookups, the inserts and the notification building all run inside this one method call,
     * so under Spring's default rules an unchecked exception thrown after some inserts rolls back
     * the transaction started here.
     */
    @Transactional
    public String createBuildVersionsNotificationMessagePerAgent(LocalDateTime currentHour, Agent agent, boolean batchMode) {
        log.debug("#createBuildVersionsNotificationMessagePerAgent: currentHour={}, agent={}", currentHour, agent);
        // The system id is used only in log output; the stored records are keyed by agent.getId().
        String agentSystemId = agent.getSystemId();
        //1.Load CPI configurations
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        CpiConfigurations cpiConfigurations = configurationsClient.getConfigurations(requestContext);
        log.debug("fetched CPI configurations={}, agent={}", cpiConfigurations, agentSystemId);

        //2.Store new agent version changes info and determine which one of the is different in comparison to existing values
        List<AgentVersionChangeInfo> agentVersionChangeInfos = mapCpiConfigurationsToAgentVersionChangeInfo(
            cpiConfigurations, agent.getId(), currentHour
        );
        // batchMode is handed unchanged to both the lookup and the insert calls of the DAO.
        List<AgentVersionChangeInfoDelta> agentVersionChangeInfoDeltas =
            generateVersionChangeInfoDeltas(agentVersionChangeInfos, agentSystemId, agent.getId(), batchMode);

        // True as soon as one component has no earlier record or a different version; for example,
        // stored GLOBAL_BUILD_NUMBER "100" and fetched "101" gives a changed delta, so a message
        // is generated.
        boolean hasDeltaChange = agentVersionChangeInfoDeltas.stream()
            .anyMatch(AgentVersionChangeInfoDelta::isVersionChanged);

        // Also reached when every build number in the configurations was blank: the mapped list is
        // empty, anyMatch returns false, and callers get "" rather than null.
        if (!hasDeltaChange) {
            log.debug("no changes detected agent={}", agentSystemId);
            return "";
        }

        //3.Creates notification message
        log.debug("generating notification message for agent={}", agentSystemId);
        // The full delta list is passed, unchanged components included, so the generator sees
        // every component's current state and not only the changed ones.
        return NotificationGenerator.generateNotification(agentVersionChangeInfoDeltas, currentHour, agent);
    }

    /**
     * For each AgentVersionChangeInfo function pulls corresponding existing AgentVersionChangeInfo
     * from DB and combines it together with new state so that it will be later used in
     * generating notification message
     * Function also inserts new AgentVersionChangeInfo instances into the DB
     * @param agentVersionChangeInfos new state of AgentVersionChangeInfo objects detected at currentHour
     * @return combined result that includes new state of version change and existing one (from DB)
     */
    private List<AgentVersionChangeInfoDelta> generateVersionChangeInfoDeltas(List<AgentVersionChangeInfo> agentVersionChangeInfos,
                                                                             String agentSystemId, String agentId, boolean batchMode) {
        // Use ArrayList to enable mutable operations
        List<AgentVersionChangeInfoDelta> existingToNewAgentVersionChangeInfos = new ArrayList<>();
        // One database lookup per mapped component, so at most five per call.
        for (AgentVersionChangeInfo agentVersionChangeInfoNew : agentVersionChangeInfos) {
            AgentVersionChangeInfo agentVersionChangeInfoExisting = agentVersionChangeInfoDao
                .selectLatestByBuildVersionTypeAndAgentId(agentVersionChangeInfoNew.getBuildVersionType(), agentId, batchMode);

            log.debug("fetched existing agentVersionChangeInfo={}, agent={}", agentVersionChangeInfoExisting, agentSystemId);
            // A missing earlier record counts as a change, so the first run for an agent inserts
            // every component and produces a notification. The versions are compared as exact
            // strings, so "1.2" and "1.2 " count as different.
            boolean versionChangeDetected = agentVersionChangeInfoExisting == null
                || !agentVersionChangeInfoExisting.getVersion().equals(agentVersionChangeInfoNew.getVersion());
            // A delta is added whether or not the version changed, so the result has one entry per
            // mapped component, in the mapping order.
            existingToNewAgentVersionChangeInfos.add(
                new AgentVersionChangeInfoDelta(agentVersionChangeInfoExisting, agentVersionChangeInfoNew, versionChangeDetected));
            // Only changed versions are inserted, so the latest stored record per type keeps the
            // detectedAt of the hour the version was first seen, not of later hours that saw the
            // same value.
            if (versionChangeDetected) {
                agentVersionChangeInfoDao.insert(agentVersionChangeInfoNew, batchMode);
                log.debug("inserted new agentVersionChangeInfoNew={}", agentVersionChangeInfoNew);
            } else {
                log.debug("build version is still the same, agentVersionChangeInfoExisting={}", agentVersionChangeInfoNew);
            }
        }
        return existingToNewAgentVersionChangeInfos;
    }

    /**
     * Maps CPI configurations response to same entities that helps to detect version changes
     * and so it later used for detecting version changes
     * @param cpiConfigurations New state of version of various components of agent
     * @return List of the AgentVersionChangeInfo that represent each available version of agent component
     */
    private List<AgentVersionChangeInfo> mapCpiConfigurationsToAgentVersionChangeInfo(CpiConfigurations cpiConfigurations,
                                                                                     String agentId,
                                                                                     LocalDateTime detectedAt) {
        // Components are checked in a fixed order (global, cloud integration, runtime, integration
        // advisor, API management), and that order carries through to the deltas and the
        // notification input.
        List<AgentVersionChangeInfo> agentVersionChangeInfos = new ArrayList<>();
        // isBlank treats null, empty and whitespace-only values alike, so such a component is left
        // out entirely: it is neither compared nor stored, and it cannot trigger a change.
        if (!StringUtils.isBlank(cpiConfigurations.getTenantBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(GLOBAL_BUILD_NUMBER, cpiConfigurations.getTenantBuildNumber(), agentId, detectedAt));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getCloudIntegrationBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(CLOUD_INTEGRATION_BUILD_NUMBER, cpiConfigurations.getCloudIntegrationBuildNumber(), agentId, detectedAt));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getCloudIntegrationRunTimeBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(CLOUD_INTEGRATION_RUNTIME_BUILD_NUMBER, cpiConfigurations.getCloudIntegrationRunTimeBuildNumber(), agentId, detectedAt));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getIntegrationAdvisorBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(INTEGRATION_ADVISOR_BUILD_NUMBER, cpiConfigurations.getIntegrationAdvisorBuildNumber(), agentId, detectedAt));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getApiManagementBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(API_MANAGEMENT_BUILD_NUMBER, cpiConfigurations.getApiManagementBuildNumber(), agentId, detectedAt));
        }
        return agentVersionChangeInfos;
    }

    /**
     * Create AgentVersionChangeInfo object from individual field values
     * @param buildVersionType Agent component type
     * @param version Component version
     * @return new instance of AgentVersionChangeInfo
     */
    private AgentVersionChangeInfo createAgentVersionChangeInfo(BuildVersionType buildVersionType,
                                                                String version,
                                                                String agentId,
                                                                LocalDateTime detectedAt) {
        // Every record built in one call gets the same detectedAt, the hour passed to the public
        // method.
        AgentVersionChangeInfo agentVersionChangeInfo = new AgentVersionChangeInfo();
        agentVersionChangeInfo.setBuildVersionType(buildVersionType);
        agentVersionChangeInfo.setVersion(version);
        agentVersionChangeInfo.setAgentId(agentId);
        agentVersionChangeInfo.setDetectedAt(detectedAt);
        return agentVersionChangeInfo;
    }

    /**
     * Pairs the stored record with the newly mapped one; existingState is null when the agent had
     * no earlier record of that type. Both states are final, and only the change flag can be set
     * after construction.
     */
    @Getter
    public static class AgentVersionChangeInfoDelta {
        private final AgentVersionChangeInfo existingState;
        private final AgentVersionChangeInfo newState;
        @Setter
        private boolean isVersionChanged;

        public AgentVersionChangeInfoDelta(AgentVersionChangeInfo existingState,
                                           AgentVersionChangeInfo newState,
                                           boolean isVersionChanged) {
            this.existingState = existingState;
            this.newState = newState;
            this.isVersionChanged = isVersionChanged;
        }
    }
}
