/*
 * Fetches runtime artifact information (IntegrationContent) from a CPI tenant on behalf of an
 * agent. Each public path builds a RequestContext from an agent and a runtime location id through
 * requestContextCreationService. Where a runtime location is set, it resolves the runtime artifact
 * id, then queries integrationContentClient, or integrationContentWebApiClient for the batch list.
 * getRuntimeArtifact first loads the agent and its latest non-deleted tracked object. The iFlow
 * overloads all end in the three-argument variant that takes a RequestContext.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor over all final fields, which Spring uses to inject the DAOs, the
 * context factory and the three clients.
 */
@Slf4j
@Service
@AllArgsConstructor
public class CpiRuntimeArtifactService implements CpiRuntimeArtifactServiceFacade {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    private final RequestContextCreationService requestContextCreationService;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    /**
     * Used only by getRuntimeArtifactsWithLogAndErrorInformation; it takes a bare runtime artifact
     * id rather than a RuntimeArtifactIdentifier.
     */
    private final IntegrationContentWebApiClient integrationContentWebApiClient;

    /**
     * Resolves everything from stored data: the agent by system id and organization, then the
     * tracked object matching the technical name and type. batchMode is passed through to both
     * lookups, and withErrorInformation selects which integrationContentClient call is made.
     */
    public IntegrationContent getRuntimeArtifact(String agentSystemId,
                                        TrackedObjectType artifactType,
                                        String artifactTechnicalName,
                                        String organizationId,
                                        boolean withErrorInformation,
                                        boolean batchMode) {
        log.debug("#getRuntimeArtifact: agentSystemId={}, artifactType={}, artifactTechnicalName={}, organizationId={}, batchMode={}",
                agentSystemId, artifactType, artifactTechnicalName, organizationId, batchMode);
        try {
            Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId, batchMode);
            if (agent == null) {
                throw new ObjectNotFoundException("Couldn't find agent by system id " + agentSystemId);
            }
            // The criteria use the organization id of the loaded agent and ask for last,
            // non-deleted objects only, so superseded or deleted versions of the same name are
            // ignored.
            TrackedObject trackedObject = trackedObjectSearchService.findOneByCriteria(TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                            .agentId(agent.getId())
                            .objectNames(Collections.singletonList(artifactTechnicalName))
                            .objectTypes(Collections.singletonList(artifactType))
                            .isLastObjects(true)
                            .isDeleted(false)
                            .build(),
                    batchMode
            ).orElseThrow(() -> new ObjectNotFoundException(String.format("Couldn't find tracked object by type %s and name %s", artifactType, artifactTechnicalName)));
            // The context is built from the tracked object's stored runtime location id even when
            // that id is blank; the branch below decides whether an artifact id is resolved at
            // all.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, trackedObject.getDeserializedAdditionalData().getRuntimeLocationId());

            // Stays an empty string when the tracked object has no runtime location, so the
            // identifier then carries the technical name with an empty runtime artifact id.
            String runtimeArtifactId = "";
            if (StringUtils.isNotBlank(trackedObject.getDeserializedAdditionalData().getRuntimeLocationId())) {
                // For iFlows the id is fetched from the tenant's current deployment info; every
                // other type uses the id stored on the tracked object.
                if (artifactType == TrackedObjectType.CPI_IFLOW) {
                    DeployedArtifact deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, artifactTechnicalName);
                    runtimeArtifactId = deployedArtifactInfo.getId();
                } else {
                    runtimeArtifactId = trackedObject.getDeserializedAdditionalData().getRuntimeArtifactId();
                }
            }

            RuntimeArtifactIdentifier runtimeArtifactIdentifier = RuntimeArtifactIdentifier.builder()
                    .technicalName(artifactTechnicalName)
                    .runtimeArtifactId(runtimeArtifactId)
                    .build();
            if (withErrorInformation) {
                return integrationContentClient.getIntegrationRuntimeArtifactWithErrorInformation(requestContext, runtimeArtifactIdentifier);
            } else {
                return integrationContentClient.getIntegrationRuntimeArtifact(requestContext, runtimeArtifactIdentifier);
            }

        } catch (Exception ex) {
            throw new ApplicationException("Could not fetch deployed runtime artifact information for %s %s on system %s".formatted(
                    artifactType.getTitle(),
                    artifactTechnicalName,
                    agentSystemId
            ), ex);
        }
    }

    /**
     * Passes a null artifact id, which forces the three-argument overload to resolve it from the
     * given context.
     */
    @Override
    public IntegrationContent getIFlowRuntimeArtifact(String targetIFlowName, RequestContext requestContext) {
        return getIFlowRuntimeArtifact(targetIFlowName, null, requestContext);
    }

    /**
     * runtimeLocationId only shapes the request context; the artifact id is still passed as null
     * and resolved from that context.
     */
    @Override
    public IntegrationContent getIFlowRuntimeArtifact(String targetIFlowName, String runtimeLocationId, Agent agent) {
        log.debug("#getIFlowRuntimeArtifact: targetIFlowName={}, runtimeLocationId={}, agentSystemId={}",
                targetIFlowName, runtimeLocationId, agent.getSystemId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return getIFlowRuntimeArtifact(targetIFlowName, null, requestContext);
    }

    @Override
    public IntegrationContent getIFlowRuntimeArtifact(String targetIFlowName, String runtimeArtifactId, RequestContext requestContext) {
        log.debug("#getRuntimeArtifact: targetIFlowName={}, runtimeArtifactId={}, requestContext={}",
                targetIFlowName, runtimeArtifactId, requestContext);
        try {
            // A null or blank id triggers a deployment lookup. If the context has no runtime
            // location, the lookup returns null and the identifier is built with a null id.
            if (StringUtils.isBlank(runtimeArtifactId)) runtimeArtifactId = retrieveRuntimeArtifactId(targetIFlowName, requestContext);
            RuntimeArtifactIdentifier runtimeArtifactIdentifier = createRuntimeArtifactIdentifier(targetIFlowName, runtimeArtifactId);
            return integrationContentClient.getIntegrationRuntimeArtifact(requestContext, runtimeArtifactIdentifier);
        } catch (Exception ex) {
            // runtimeArtifactId may have been reassigned above, so the message shows the resolved
            // id when resolution succeeded before a later failure. For example, if the name is
            // OrderFlow and the id is still null, the message ends with "OrderFlow" and has no id
            // suffix.
            throw new ApplicationException("Could not fetch deployed runtime artifact information for %s %s%s".formatted(
                    TrackedObjectType.CPI_IFLOW.getTitle(),
                    targetIFlowName,
                    (runtimeArtifactId != null ? " (runtime artifact id: %s)".formatted(runtimeArtifactId) : "")
            ), ex);
        }
    }

    /**
     * Searches and returns integration runtime artifacts({@link IntegrationContent}) with log and error information.
     *
     * @param iFlowTechnicalNames the technical names of the iFlows which should be retrieved from the given CPI tenant
     * @param runtimeLocationId   the runtime location id associated with the CPI tenant
     * @param agent               the agent of the CPI tenant
     * @return the list of integration runtime artifacts with error information
     */
    @Override
    public List<IntegrationContent> getRuntimeArtifactsWithLogAndErrorInformation(List<String> iFlowTechnicalNames, String runtimeLocationId, Agent agent) {
        log.debug("#getRuntimeArtifacts: iFlowTechnicalNames={}, runtimeLocationId={}, agentSystemId={}", iFlowTechnicalNames, runtimeLocationId, agent.getSystemId());
        // A null or empty list returns a new, mutable empty list without building a request
        // context or calling the tenant.
        if (CollectionUtils.isEmpty(iFlowTechnicalNames)) {
            return new ArrayList<>();
        }
        // One context is shared by every name. Failures here are not wrapped, so client exceptions
        // reach the caller unchanged.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        // Each name is resolved to a deployed artifact id and then fetched in input order.
        // Stream.toList yields an unmodifiable list, unlike the empty-input branch above.
        return iFlowTechnicalNames.stream()
                .map(iFlowTechnicalName -> retrieveRuntimeArtifactId(iFlowTechnicalName, requestContext))
                .map(runtimeArtifactId -> integrationContentWebApiClient.getIntegrationRuntimeArtifact(requestContext, runtimeArtifactId))
                .toList();
    }

    /**
     * Returns all integration runtime artifacts({@link IntegrationContent}) of the CPI tenant.
     *
     * @param runtimeLocationId the runtime location id associated with the CPI tenant
     * @param agent             the agent of the CPI tenant
     * @return the list of integration runtime artifacts
     */
    public List<IntegrationContent> getAllRuntimeArtifacts(String runtimeLocationId, Agent agent) {
        log.debug("#getAllRuntimeArtifacts: runtimeLocationId={}, agent={}", runtimeLocationId, agent);
        // No runtime artifact id is resolved here; the client lists every runtime artifact visible
        // through the context.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContext);
    }

    /**
     * Returns null rather than an empty string when the context has no runtime location, and makes
     * no remote call in that case. A missing deployment surfaces as whatever the client throws.
     */
    private String retrieveRuntimeArtifactId(String targetIFlowName, RequestContext requestContext) {
        String runtimeArtifactId = null;
        if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
            DeployedArtifact deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, targetIFlowName);
            runtimeArtifactId = deployedArtifactInfo.getId();
        }
        return runtimeArtifactId;
    }

    /**
     * Shared by the single-iFlow path so the identifier always pairs the technical name with the
     * resolved or supplied runtime artifact id.
     */
    private RuntimeArtifactIdentifier createRuntimeArtifactIdentifier(String targetIFlowName, String runtimeArtifactId) {
        return RuntimeArtifactIdentifier.builder()
                .technicalName(targetIFlowName)
                .runtimeArtifactId(runtimeArtifactId)
                .build();
    }
}
