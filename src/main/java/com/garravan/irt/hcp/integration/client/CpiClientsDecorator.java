/*
 * Wraps the per-type CPI clients so callers pass only an Agent: the listing and write methods
 * build a RequestContext from the agent, call one client, and map any returned CpiArtifact list
 * through CpiDtoMapper into CpiIntegrationObjectData. Single-artifact lookups fetch a whole
 * package listing and scan it in memory for a technical name, while package lookup sends an OData
 * filter to the server. createOrUpdateIflow joins the two: it looks the iflow up first and sends
 * an update request if it exists, otherwise a create request. The only shared state is the set of
 * final clients injected through the Lombok-generated constructor.
 */
package com.garravan.irt.hcp.integration.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose constructor Lombok generates over all final fields, so Spring injects every
 * client; nothing in the class changes after construction.
 */
@Component
@AllArgsConstructor
public class CpiClientsDecorator implements CpiClientsDecoratorFacade {

    /**
     * Asked for a fresh RequestContext on every remote call, so one operation may build several,
     * for example createOrUpdateIflow builds one for the lookup and another for the write.
     */
    private final RequestContextCreationService requestContextCreationService;

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final CpiValueMappingClient cpiValueMappingClient;

    private final CpiScriptCollectionClient cpiScriptCollectionClient;

    private final CpiMessageMappingClient cpiMessageMappingClient;

    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;

    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;


    /**
     * Strict variant: a missing package raises ApplicationException instead of returning null.
     */
    public IntegrationPackage getIntegrationPackageByTechnicalName(Agent agent, String packageTechnicalName) {
        return getIntegrationPackageByTechnicalName(agent, packageTechnicalName, true);
    }

    /**
     * Resolves a package by exact technical name through a server-side filter. The name O'Brien
     * becomes the filter TechnicalName eq 'O''Brien'. A null name is turned into the text "null"
     * by String.valueOf, so the filter searches for a package literally named null.
     */
    public IntegrationPackage getIntegrationPackageByTechnicalName(Agent agent, String packageTechnicalName, boolean throwExceptionIfNotFound) {
        // single quotes are doubled to keep the name a literal inside the OData filter
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            this.requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", String.valueOf(packageTechnicalName).replace("'", "''"))
        );
        // Exactly one match is the only case that returns a package.
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        } else if (integrationPackagesSearchResult.size() > 1) {
            // Several matches mean the technical name is not unique on the tenant; this throws
            // even when throwExceptionIfNotFound is false, so callers that expect null on absence
            // still see an exception here.
            throw new ApplicationException(
                String.format("Unexpected state: %d integration packages were found by name %s.", integrationPackagesSearchResult.size(), packageTechnicalName)
            );
        }
        // Reached only when the search returned an empty list; the flag decides between an
        // exception and null.
        if (throwExceptionIfNotFound) {
            throw new ApplicationException(
                String.format("Can't find integration package by name %s.", packageTechnicalName)
            );
        } else {
            return null;
        }
    }

    /**
     * Creates the package, then reads it back with the strict lookup, so the caller gets the
     * server's stored view of the package, and a package that cannot be found right after creation
     * ends in ApplicationException rather than a null return.
     */
    public IntegrationPackage createIntegrationPackage(Agent agent, String packageTechnicalName, String packageName, String packageDescription) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(packageTechnicalName);
        createPackageRequest.setDisplayName(packageName);
        createPackageRequest.setShortDescription(packageDescription);
        // Every package created here gets the same vendor and version, whatever the caller passes.
        createPackageRequest.setVendor("Garravan");
        createPackageRequest.setVersion("1.0");

        integrationPackageClient.createIntegrationPackage(requestContext, createPackageRequest);

        // The create call's own result is not used; the returned object always comes from this
        // second request.
        return getIntegrationPackageByTechnicalName(agent, packageTechnicalName, true);
    }

    /**
     * The three package identifiers are passed to the client unchanged; which of them the client
     * uses to select the package is decided there.
     */
    public List<CpiIntegrationObjectData> getIFlowsByPackage(Agent agent,
                                                             String packageTechnicalName,
                                                             String packageDisplayedName,
                                                             String packagePackageExternalId) {
        List<CpiArtifact> iFlows = cpiIntegrationFlowClient.getIFlowsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(iFlows);
    }

    /**
     * Generic single-artifact lookup for any tracked type: lists every artifact of objectType in
     * the package, then keeps the first whose technical name equals artifactTechnicalName exactly
     * (case-sensitive). Returns null when nothing matches, and the whole package listing is
     * fetched for each call.
     */
    public CpiIntegrationObjectData getCpiArtifact(Agent agent,
                                                String packageTechnicalName,
                                                String packageDisplayedName,
                                                String packageExternalId,
                                                String artifactTechnicalName,
                                                TrackedObjectType objectType) {
        List<CpiIntegrationObjectData> artifactsInThePackage = getArtifactsByPackage(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId,
            objectType
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            // The artifact's name is the receiver, so a null artifactTechnicalName simply never
            // matches and the method returns null.
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }

    /**
     * Same scan as getCpiArtifact, but over the integration-flow client's listing;
     * createOrUpdateIflow treats the null result as "does not exist yet".
     */
    public CpiIntegrationObjectData getIFlow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String artifactTechnicalName) {
        List<CpiIntegrationObjectData> artifactsInThePackage = getIFlowsByPackage(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }

    /**
     * Same pattern as getIFlowsByPackage: one call to the value mapping client, then the shared
     * mapper turns the artifacts into CpiIntegrationObjectData.
     */
    public List<CpiIntegrationObjectData> getValueMappingsByPackage(Agent agent,
                                                            String packageTechnicalName,
                                                            String packageDisplayedName,
                                                            String packagePackageExternalId) {
        List<CpiArtifact> valueMappings = cpiValueMappingClient.getValueMappingsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(valueMappings);
    }

    /**
     * Script collections follow the same list-and-map pattern through their own client.
     */
    public List<CpiIntegrationObjectData> getScriptCollectionsByPackage(Agent agent,
                                                                 String packageTechnicalName,
                                                                 String packageDisplayedName,
                                                                 String packagePackageExternalId) {
        List<CpiArtifact> scriptCollection = cpiScriptCollectionClient.getScriptCollectionsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(scriptCollection);
    }

    /**
     * Message mappings use the same list-and-map pattern.
     */
    public List<CpiIntegrationObjectData> getMessageMappingsByPackage(Agent agent,
                                                              String packageTechnicalName,
                                                              String packageDisplayedName,
                                                              String packagePackageExternalId) {
        List<CpiArtifact> cpiMassageMappings = cpiMessageMappingClient.getMessageMappingsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );

        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(cpiMassageMappings);
    }

    /**
     * Function libraries use the same list-and-map pattern.
     */
    public List<CpiIntegrationObjectData> getFunctionLibrariesByPackage(Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packagePackageExternalId) {

        List<CpiArtifact> functionLibrariesList = this.cpiFunctionLibrariesClient.getFunctionLibrariesByPackage(requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId);

        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(functionLibrariesList);
    }

    /**
     * Reaches every artifact type through the runtime artifact client; the tracked type is
     * converted by its enum name, e.g. trackedObjectType.name() goes to
     * CpiArtifactType.fromTrackedObjectType. A null trackedObjectType fails with
     * NullPointerException before any remote call.
     */
    public List<CpiIntegrationObjectData> getArtifactsByPackage(Agent agent,
                                                                String packageTechnicalName,
                                                                String packageDisplayedName,
                                                                String packagePackageExternalId,
                                                                TrackedObjectType trackedObjectType) {
        List<CpiArtifact> cpiArtifacts = this.cpiRuntimeArtifactClient.getArtifactsByPackage(requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId,
            CpiArtifactType.fromTrackedObjectType(trackedObjectType.name()));

        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(cpiArtifacts);
    }

    /**
     * Reads the package coordinates and description from the tracked object's deserialized
     * additional data, its name as the iflow technical name and its displayed name as the iflow
     * name, and always sends uploadDraftVersion as false.
     */
    @Override
    public void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel) {
        this.createOrUpdateIflow(agent,
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription(),
            false,
            bundledModel);
    }

    /**
     * Same mapping from the tracked object as the overload above, but the caller chooses
     * uploadDraftVersion.
     */
    @Override
    public void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel, boolean uploadDraftVersion) {
        this.createOrUpdateIflow(agent,
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription(),
            uploadDraftVersion,
            bundledModel);
    }

    /**
     * Overload without the draft flag; it delegates with uploadDraftVersion set to false.
     */
    @Override
    public void createOrUpdateIflow(Agent agent,
                                    String packageTechnicalName,
                                    String packageDisplayedName,
                                    String packageExternalId,
                                    String iflowTechnicalName,
                                    String iflowDisplayedName,
                                    String iflowDescription,
                                    byte[] bundledModel) {
        this.createOrUpdateIflow(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName, iflowDisplayedName, iflowDescription, false, bundledModel);
    }

    /**
     * Upsert of one iflow: the decision rests on the lookup by technical name inside the given
     * package.
     */
    @Override
    public void createOrUpdateIflow(Agent agent,
                                    String packageTechnicalName,
                                    String packageDisplayedName,
                                    String packageExternalId,
                                    String iflowTechnicalName,
                                    String iflowDisplayedName,
                                    String iflowDescription,
                                    boolean uploadDraftVersion,
                                    byte[] bundledModel) {
        // Fetches the package's iflow list; a null result selects the create branch.
        CpiIntegrationObjectData cpiIflow = this.getIFlow(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName);

        // Second context, used only for the write request.
        RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent);

        // Update path: id, name, description and package fields are copied from the artifact
        // already on the server, not from the arguments, so iflowDisplayedName and
        // iflowDescription have no effect on an existing iflow; only bundledModel and
        // uploadDraftVersion come from the caller.
        if (cpiIflow != null) {
            UpdateIFlowRequest updateIFlowRequest =
                UpdateIFlowRequest
                    .builder()
                    .id(cpiIflow.getExternalId())
                    .name(cpiIflow.getDisplayedName())
                    .description(cpiIflow.getDescription())
                    .packageExternalId(cpiIflow.getDeserializedAdditionalData().getPackageExternalId())
                    .packageTechnicalName(cpiIflow.getDeserializedAdditionalData().getPackageTechnicalName())
                    .uploadDraftVersion(uploadDraftVersion)
                    .bundledModel(bundledModel)
                    .build();
            this.cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
        } else {
            // Create path: the technical name becomes the new artifact's id, and the package
            // fields come from the arguments; uploadDraftVersion is not passed to this request.
            CreateIFlowRequest createIFlowRequest =
                CreateIFlowRequest
                    .builder()
                    .id(iflowTechnicalName)
                    .name(iflowDisplayedName)
                    .description(iflowDescription)
                    .packageExternalId(packageExternalId)
                    .packageTechnicalName(packageTechnicalName)
                    .bundledModel(bundledModel)
                    .build();
            // Creation goes through the same integration-flow client that produced the lookup, so
            // the next lookup by this technical name should take the update path.
            this.cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
        }
    }
}
