/*
 * Checks with the tenant that an integration flow is deployed on the runtime location of a request
 * context and hands that location back. Any failure of the tenant call becomes an
 * `ApplicationException` that names the flow and the runtime.
 */
package com.garravan.irt.service.edgeintegrationcell;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.common.exception.ApplicationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Finds the runtime location (the tenant's own runtime or one of its edge integration cells) that
 * runs an integration flow.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class EdgeIntegrationCellService {

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Asks the tenant for the deployed integration flow on the runtime location of the request
     * context (the agent's default one when none was requested) and returns that location; null
     * stands for the tenant's own runtime. Fails when the flow is not deployed there.
     */
    public String retrieveRuntimeLocationIdFromRemote(String iFlowTechnicalName, RequestContext requestContext) {
        log.debug("#retrieveRuntimeLocationIdFromRemote: iFlowTechnicalName={}, requestContext={}", iFlowTechnicalName, requestContext);
        try {
            // The answer itself is not used; only whether the call succeeds matters.
            cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, iFlowTechnicalName);
        } catch (Exception ex) {
            // Any exception (not found, connection or authorization failure) is reported as "not
            // deployed", with the underlying message appended and the cause kept.
            throw new ApplicationException(String.format("IFlow %s isn't deployed on runtime %s: %s",
                iFlowTechnicalName, requestContext.getRuntimeLocationId(), ExceptionUtils.getMessage(ex)), ex);
        }
        // Whatever location the request context already holds is returned, including null for the
        // tenant's own runtime.
        return requestContext.getRuntimeLocationId();
    }
}
