// Stands in for the maker's client library (com.garravan.integration): deployed runtime artifacts of a Cloud Integration tenant (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.integration.standin.CpiSystemState;

import java.util.List;

public class IntegrationContentClient {

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return state.getRuntimeArtifacts().values().stream().map(artifact -> copy(artifact.getContent(), false)).toList();
        }
    }

    /**
     * Fails (cause: HTTP 404) when the artifact is not deployed.
     */
    public IntegrationContent getIntegrationRuntimeArtifact(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        return copy(find(requestContext, identifier), false);
    }

    public IntegrationContent getIntegrationRuntimeArtifactWithErrorInformation(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        return copy(find(requestContext, identifier), true);
    }

    public void undeployIntegrationRuntimeArtifact(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        CpiSystemState.of(requestContext).undeploy(identifier.getTechnicalName(), identifier.getRuntimeArtifactId());
    }

    private static IntegrationContent find(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        return CpiSystemState.of(requestContext).getRuntimeArtifact(identifier.getTechnicalName(), identifier.getRuntimeArtifactId()).getContent();
    }

    static IntegrationContent copy(IntegrationContent source, boolean withErrorInformation) {
        IntegrationContent content = new IntegrationContent();
        content.setId(source.getId());
        content.setVersion(source.getVersion());
        content.setName(source.getName());
        content.setType(source.getType());
        content.setDeployedBy(source.getDeployedBy());
        content.setDeployedOn(source.getDeployedOn());
        content.setStatus(source.getStatus());
        content.setLogLevel(source.getLogLevel());
        content.setErrorInformation(withErrorInformation ? source.getErrorInformation() : null);
        return content;
    }
}
