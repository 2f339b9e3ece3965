/*
 * Runs, step by step, an update of target iFlows from distribution configurations, with each
 * public method called as a Camel bean step that reads its inputs from the message body and
 * headers. The process object is created by
 * registerUpdateTargetIFlowsFromDistributionConfigurationProcess and stored by request id in a
 * local in-memory cache. The steps after it find it there through the requestId header or the
 * synchronization event, and throw once it has expired or was never registered. The process's
 * configuration list is the same list the request carries, and later steps return it, so the
 * source revision and target versions written into the configurations are visible in the process
 * while it runs.
 */
package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.changetracking.distributionconfig.dto.CpiIFlowDistributionConfiguration;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.Headers;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Updates target iFlows from distribution configurations (UpdateTargetIFlowsFromDistributionConfigurationRouter):
 * the tenant is synchronized first when a source iFlow is not tracked yet, each configuration's
 * target iFlows are created or updated with the bundle of the source's last tracked version and
 * get their configuration values, the tenant is synchronized again, and each configuration records
 * the tracked versions of its targets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowDistributionConfigManagementService {

    /**
     * Processes are kept 12 hours after their registration.
     */
    private final Cache<String, UpdateTargetIFlowsFromDistributionConfigurationResult> processes = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Reads, creates and updates the packages and iFlows on the agent's tenant.
     */
    private final CpiClientsDecorator cpiClientsDecorator;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The distribution configurations of one CPI agent whose target iFlows are to be updated.
     */
    @Getter
    @Setter
    @ToString
    public static class UpdateTargetIFlowsFromDistributionConfigurationRequest implements Serializable {
        /**
         * Key of the process in the cache; registration generates a random UUID when it is null.
         */
        private String requestId;
        private String organizationId;
        private String agentId;
        /**
         * Registration places this very list in the process, so later changes to these
         * configurations are seen through the process.
         */
        private List<CpiIFlowDistributionConfiguration> distributionConfigurations = new ArrayList<>();
    }

    /**
     * Must run first: it gives the request and every configuration an id, puts requestId and
     * organizationId into the headers for later steps, and stores the process. Registering a
     * request id again replaces the earlier process.
     */
    public UpdateTargetIFlowsFromDistributionConfigurationRequest registerUpdateTargetIFlowsFromDistributionConfigurationProcess(
        @Body UpdateTargetIFlowsFromDistributionConfigurationRequest request, @Headers Map<String, Object> headers) {
        if (request.getRequestId() == null) {
            request.setRequestId(UUID.randomUUID().toString());
        }
        // Only configurations without an id get a new UUID; ids the caller already gave are kept.
        request.getDistributionConfigurations().stream().filter(configuration -> configuration.getCpiIFlowDistributionConfigurationId() == null)
            .forEach(configuration -> configuration.setCpiIFlowDistributionConfigurationId(UUID.randomUUID().toString()));
        headers.put("requestId", request.getRequestId());
        headers.put("organizationId", request.getOrganizationId());
        UpdateTargetIFlowsFromDistributionConfigurationResult process = new UpdateTargetIFlowsFromDistributionConfigurationResult();
        process.setRequestId(request.getRequestId());
        process.setOrganizationId(request.getOrganizationId());
        process.setAgentId(request.getAgentId());
        process.setDistributionConfigurations(request.getDistributionConfigurations());
        processes.put(request.getRequestId(), process);
        log.info("Updating of target iFlows {} is registered", request);
        return request;
    }

    /**
     * The agent must be the organization's and there must be configurations; the tenant needs a
     * synchronization first when a source iFlow has no tracked version yet.
     */
    public void checkObjectsBeforeIFlowsUpdate(@Body UpdateTargetIFlowsFromDistributionConfigurationRequest request, @Headers Map<String, Object> headers) {
        // The agent is looked up within the request's organization, so an agent of another
        // organization counts as not found.
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId(), false);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with id %s was not found", request.getAgentId()));
        }
        if (request.getDistributionConfigurations().isEmpty()) {
            throw new ApplicationException("Choose the distribution configurations to update");
        }
        // One query covers every source name; names with no latest, non-deleted version are absent
        // from the map.
        Map<String, TrackedObject> sourceIFlows = getLastIFlowVersions(agent, request.getDistributionConfigurations().stream()
            .map(CpiIFlowDistributionConfiguration::getSourceIFlowTechnicalName).toList());
        // The header is true when any source is missing; for example, sources A and B with only A
        // tracked give true.
        headers.put("needInitialSynchronization", request.getDistributionConfigurations().stream()
            .anyMatch(configuration -> !sourceIFlows.containsKey(configuration.getSourceIFlowTechnicalName())));
    }

    /**
     * Records the stage passed in the header, then builds a synchronization of packages and iFlows
     * for the process's agent. The request id goes into the finished-event headers so that
     * processSynchronizationResultOfTargetIFlowsUpdateProcess can find the process again.
     */
    public CttSynchronizationRequest createSynchronizationRequestForTargetIFlowsUpdateProcess(@Header("requestId") String requestId,
        @Header("updateTargetIFlowsResultStage") UpdateTargetIFlowsFromDistributionConfigurationResult.Stage stage) {
        UpdateTargetIFlowsFromDistributionConfigurationResult process = getProcess(requestId);
        process.setStage(stage);
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        synchronizationRequest.setAgentId(process.getAgentId());
        synchronizationRequest.setObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        synchronizationRequest.getSynchronizationFinishedEventHeaders()
            .put(SynchronizationFinishedEvent.EventHeader.CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID.name(), requestId);
        return synchronizationRequest;
    }

    public UpdateTargetIFlowsFromDistributionConfigurationResult processSynchronizationResultOfTargetIFlowsUpdateProcess(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // A missing or expired process makes getProcess throw here.
        return getProcess((String) synchronizationFinishedEvent.getEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID.name()));
    }

    /**
     * Records the stage and reloads the agent from the process's ids; it throws if the agent no
     * longer exists in that organization.
     */
    public Agent getAgent(@Header("requestId") String requestId,
                          @Header("updateTargetIFlowsResultStage") UpdateTargetIFlowsFromDistributionConfigurationResult.Stage stage) {
        UpdateTargetIFlowsFromDistributionConfigurationResult process = getProcess(requestId);
        process.setStage(stage);
        Agent agent = agentDao.getByIdAndOrganizationId(process.getAgentId(), process.getOrganizationId(), false);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with id %s was not found", process.getAgentId()));
        }
        return agent;
    }

    /**
     * The process's configurations, once every source iFlow is tracked on the agent.
     */
    public List<CpiIFlowDistributionConfiguration> prepareDistributionConfigurationsForUpdate(@Header("requestId") String requestId,
                                                                                             @Header("agent") Agent agent) {
        // Every source is checked before any target is touched, and the first untracked source
        // throws; the returned list is the process's own list.
        List<CpiIFlowDistributionConfiguration> configurations = getProcess(requestId).getDistributionConfigurations();
        for (CpiIFlowDistributionConfiguration configuration : configurations) {
            getSourceIFlow(configuration, agent);
        }
        return configurations;
    }

    /**
     * Creates or updates each target iFlow with the bundle of the source's last tracked version and
     * sets its configuration values.
     */
    public void updateOrAddTargetIFlows(@Body CpiIFlowDistributionConfiguration configuration, @Header("agent") Agent agent) {
        // The source is looked up again, so the latest tracked version at this moment is used,
        // which may differ from the one seen by the check step.
        TrackedObject sourceIFlow = getSourceIFlow(configuration, agent);
        BlobStoreEntry bundle = blobStoreEntryDao.getByIdAndOrganizationId(sourceIFlow.getPayloadId(), sourceIFlow.getOrganizationId(), false);
        // Without a stored payload there is nothing to copy, so the whole configuration fails
        // before any target is changed.
        if (bundle == null || bundle.getPayload() == null) {
            throw new ApplicationException(String.format("The bundle of iFlow %s version %s is not stored", sourceIFlow.getName(), sourceIFlow.getRevision()));
        }
        for (CpiIFlowDistributionConfiguration.TargetIFlow targetIFlow : configuration.getTargetIFlows()) {
            // For example, a target with a blank package name goes into the source's package.
            String packageTechnicalName = StringUtils.defaultIfBlank(targetIFlow.getPackageTechnicalName(),
                sourceIFlow.getDeserializedAdditionalData().getPackageTechnicalName());
            IntegrationPackage integrationPackage = cpiClientsDecorator.getIntegrationPackageByTechnicalName(agent, packageTechnicalName, false);
            if (integrationPackage == null) {
                // A missing package is created with its technical name also used as its displayed
                // name.
                integrationPackage = cpiClientsDecorator.createIntegrationPackage(agent, packageTechnicalName, packageTechnicalName, null);
            }
            // The copy gets the source's description and the decompressed bundle; its displayed
            // name falls back to its technical name when blank.
            cpiClientsDecorator.createOrUpdateIflow(agent, integrationPackage.getTechnicalName(), integrationPackage.getDisplayedName(),
                integrationPackage.getExternalId(), targetIFlow.getTechnicalName(),
                StringUtils.defaultIfBlank(targetIFlow.getDisplayedName(), targetIFlow.getTechnicalName()),
                sourceIFlow.getDeserializedAdditionalData().getArtifactDescription(), bundle.getDecompressedPayload());
            // Configuration values are uploaded only when the target has some; otherwise the
            // values that came with the bundle stay.
            if (!targetIFlow.getConfigurations().isEmpty()) {
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                    requestContextCreationService.createRequestContext(agent), targetIFlow.getTechnicalName(), targetIFlow.getConfigurations());
            }
        }
        // Set only after every target was written; a failing target leaves the revision unset.
        configuration.setSourceIFlowRevision(sourceIFlow.getRevision());
    }

    /**
     * Records the tracked versions of the target iFlows that the post-synchronization made.
     */
    public void updateCpiIFlowDistributionConfigurationModel(@Body CpiIFlowDistributionConfiguration configuration, @Header("agent") Agent agent) {
        // Must run after the post-synchronization, since the targets' tracked versions come from
        // it; targets set before an untracked one keep their values when that one throws.
        Map<String, TrackedObject> targetIFlows = getLastIFlowVersions(agent, configuration.getTargetIFlows().stream()
            .map(CpiIFlowDistributionConfiguration.TargetIFlow::getTechnicalName).toList());
        for (CpiIFlowDistributionConfiguration.TargetIFlow targetIFlow : configuration.getTargetIFlows()) {
            TrackedObject trackedObject = targetIFlows.get(targetIFlow.getTechnicalName());
            if (trackedObject == null) {
                throw new ApplicationException(String.format("Target iFlow %s is not tracked on agent %s", targetIFlow.getTechnicalName(), agent.getSystemId()));
            }
            targetIFlow.setTrackedObjectId(trackedObject.getId());
            targetIFlow.setRevision(trackedObject.getRevision());
        }
    }

    /**
     * Unlike getProcess this never throws: an unknown or expired request only logs a warning, and
     * the error message, which may be null, is stored as given.
     */
    public void finishUpdateTargetIFlowsProcess(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        UpdateTargetIFlowsFromDistributionConfigurationResult process = requestId != null ? processes.getIfPresent(requestId) : null;
        if (process == null) {
            log.warn("Updating of target iFlows {} is not registered: {}", requestId, errorMessage);
            return;
        }
        process.setErrorMessage(errorMessage);
        process.setFinished(true);
        log.info("Updating of target iFlows {} is finished: {}", requestId, process);
    }

    /**
     * The process of the request, while the program runs.
     */
    public UpdateTargetIFlowsFromDistributionConfigurationResult getProcess(String requestId) {
        // A null request id and an expired or unknown one throw the same error.
        UpdateTargetIFlowsFromDistributionConfigurationResult process = requestId != null ? processes.getIfPresent(requestId) : null;
        if (process == null) {
            throw new ApplicationException(String.format("Updating of target iFlows %s is not registered", requestId));
        }
        return process;
    }

    private TrackedObject getSourceIFlow(CpiIFlowDistributionConfiguration configuration, Agent agent) {
        TrackedObject sourceIFlow = getLastIFlowVersions(agent, List.of(configuration.getSourceIFlowTechnicalName()))
            .get(configuration.getSourceIFlowTechnicalName());
        if (sourceIFlow == null) {
            throw new ApplicationException(String.format("Source iFlow %s was not found on agent %s", configuration.getSourceIFlowTechnicalName(), agent.getSystemId()));
        }
        return sourceIFlow;
    }

    /**
     * Reads only the latest, non-deleted CPI iFlow versions of the agent; with duplicate names the
     * first result is kept, and names with no match are absent.
     */
    private Map<String, TrackedObject> getLastIFlowVersions(Agent agent, List<String> names) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        criteria.setObjectNames(names);
        criteria.setIsLastObjects(true);
        criteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(criteria, false).stream()
            .collect(Collectors.toMap(TrackedObject::getName, trackedObject -> trackedObject, (first, second) -> first));
    }
}
