// Stands in for the maker's client library (com.garravan.integration): runtime artifacts as the tenant's web UI API shows them, with log level and error information (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.standin.CpiSystemState;

import org.springframework.http.HttpStatus;

public class IntegrationContentWebApiClient {

    /**
     * The runtime artifact with that runtime id (or, on tenants without runtime locations, that name).
     */
    public IntegrationContent getIntegrationRuntimeArtifact(RequestContext requestContext, String runtimeArtifactId) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return state.getRuntimeArtifacts().entrySet().stream()
                .filter(entry -> entry.getKey().equals(runtimeArtifactId) || entry.getValue().getContent().getId().equals(runtimeArtifactId))
                .map(entry -> IntegrationContentClient.copy(entry.getValue().getContent(), true))
                .findFirst()
                .orElseThrow(() -> CpiSystemState.error(HttpStatus.NOT_FOUND, "Runtime artifact " + runtimeArtifactId + " not found"));
        }
    }
}
