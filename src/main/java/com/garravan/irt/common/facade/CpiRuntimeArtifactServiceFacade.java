/*
 * Declares lookups of deployed iFlow runtime artifacts, returned as IntegrationContent. Two
 * overloads take a prepared RequestContext; the others take an Agent and a runtime location id
 * instead.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.Agent;

import java.util.List;

/**
 * A runtime artifact is fetched either by symbolic name and version or by id alone.
 */
public interface CpiRuntimeArtifactServiceFacade {

    IntegrationContent getIFlowRuntimeArtifact(String symbolicName, String version, RequestContext requestContext);

    IntegrationContent getIFlowRuntimeArtifact(String id, RequestContext requestContext);

    IntegrationContent getIFlowRuntimeArtifact(String targetIFlowName, String runtimeLocationId, Agent agent);

    /**
     * Batch form that takes several technical names for one runtime location.
     */
    List<IntegrationContent> getRuntimeArtifactsWithLogAndErrorInformation(List<String> iFlowTechnicalNames, String runtimeLocationId, Agent agent);

}
