// Stands in for the maker's client library (com.garravan.integration): integration flows of a Cloud Integration tenant, designtime and deployment (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.standin.CpiSystemState;

import java.util.List;

public class CpiIntegrationFlowClient {

    public List<CpiArtifact> getIFlowsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                String packageDisplayedName, String packageExternalId) {
        return CpiSystemState.of(requestContext).findArtifacts(CpiArtifactType.INTEGRATION_FLOW, packageTechnicalName, packageExternalId);
    }

    public void createIFlow(RequestContext requestContext, CreateIFlowRequest request) {
        CpiSystemState.of(requestContext).createArtifact(CpiArtifactType.INTEGRATION_FLOW, request.getId(), request.getName(),
            request.getDescription(), request.getPackageExternalId(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateIFlowRequest request) {
        CpiSystemState.of(requestContext).updateArtifact(request.getId(), request.getName(), request.getDescription(),
            request.getBundledModel(), request.isUploadDraftVersion());
    }

    /**
     * The bundled model (ZIP) of the integration flow.
     */
    public byte[] downloadIFlow(RequestContext requestContext, String packageExternalId, String iflowExternalId) {
        return CpiSystemState.of(requestContext).getDesigntimeArtifact(iflowExternalId).getContent();
    }

    /**
     * Returns the id of the deployment task.
     */
    public String deployIFlow(RequestContext requestContext, String packageExternalId, String iflowExternalId, String iflowTechnicalName) {
        return CpiSystemState.of(requestContext).deploy(iflowExternalId, requestContext.getUsername());
    }

    /**
     * Returns the id of the deployment task.
     */
    public String deployIFlowViaPublicApi(RequestContext requestContext, String iflowTechnicalName) {
        return CpiSystemState.of(requestContext).deploy(iflowTechnicalName, requestContext.getUsername());
    }

    /**
     * DEPLOYING, SUCCESS or FAIL.
     */
    public String checkDeploymentStatus(RequestContext requestContext, String taskId) {
        return CpiSystemState.of(requestContext).getDeploymentTaskStatus(taskId);
    }

    /**
     * Fails (cause: HTTP 404) when the integration flow is not deployed.
     */
    public DeployedArtifact getDeployedArtifactInfo(RequestContext requestContext, String iflowTechnicalName) {
        IntegrationContent content = CpiSystemState.of(requestContext).getRuntimeArtifact(iflowTechnicalName, null).getContent();
        DeployedArtifact deployedArtifact = new DeployedArtifact();
        deployedArtifact.setId(content.getId());
        deployedArtifact.setTechnicalName(content.getName());
        deployedArtifact.setVersion(content.getVersion());
        deployedArtifact.setDeployState("DEPLOYED");
        deployedArtifact.setSemanticState(content.getStatus());
        return deployedArtifact;
    }

    public void setTraceLogLevelForIFlows(RequestContext requestContext, List<IFlowRuntimeData> iflows) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        iflows.forEach(iflow -> state.setLogLevel(iflow.getTechnicalName(), "TRACE"));
    }
}
