/*
 * Carries out the Cloud Integration part of a transport process on the target tenant. transport
 * walks the target items in order and resolves each to its source version and its
 * previous-landscape version. It creates packages, uploads iFlows through uploadIFlow and records
 * one ObjectTransportContext per item; deploy then runs a single deployment for all uploaded
 * iFlows. Remote calls go through CpiClientsDecorator or the external configurations client, and
 * database reads use the batch SQL session when the request asks for it. The TransportProcess
 * result list is the shared state: each context is added before any work and synced after each
 * item and again after deployment.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.execution.DeploymentService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;

/**
 * Imports Cloud Integration objects into the target tenant: packages are created there, iFlows
 * uploaded under their target names with their externalized parameters as the landscape's
 * replacement rules make them, then deployed.
 */
@Slf4j
@Service
public class CpiTransportService extends AbstractTransportService {

    private final CpiClientsDecorator cpiClientsDecorator;
    private final CpiIntegrationFlowExternalConfigurationsClient externalConfigurationsClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final DeploymentService deploymentService;
    /**
     * Seconds allowed for deploying the imported iFlows; read from irt.devops.deployment-timeout,
     * and 300 when that property is absent.
     */
    private final int deploymentTimeoutInSeconds;

    public CpiTransportService(TicketMapper ticketMapper, TransportMapper transportMapper, @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
                               TrackedObjectsMapper trackedObjectsMapper, BlobStoreEntryMapper blobStoreEntryMapper,
                               TransportConfigurationMapper transportConfigurationMapper, AgentMapper agentMapper, LandscapeService landscapeService,
                               ObjectMapper jsonObjectMapper, TrackedObjectDao trackedObjectDao, TransportDao transportDao, TicketDao ticketDao,
                               BlobStoreEntryDao blobStoreEntryDao, TransportConfigurationSimpleService transportConfigurationSimpleService, AgentDao agentDao,
                               CpiClientsDecorator cpiClientsDecorator, CpiIntegrationFlowExternalConfigurationsClient externalConfigurationsClient,
                               RequestContextCreationService requestContextCreationService,
                               TrackedObjectModelInitializationService trackedObjectModelInitializationService, DeploymentService deploymentService,
                               @Value("${irt.devops.deployment-timeout:300}") int deploymentTimeoutInSeconds) {
        // Every shared mapper, DAO and service goes to AbstractTransportService; only the Cloud
        // Integration clients and the deployment settings are kept here.
        super(ticketMapper, transportMapper, batchTransportMapper, trackedObjectsMapper, blobStoreEntryMapper, transportConfigurationMapper, agentMapper,
            landscapeService, jsonObjectMapper, trackedObjectDao, transportDao, ticketDao, blobStoreEntryDao, transportConfigurationSimpleService, agentDao);
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.externalConfigurationsClient = externalConfigurationsClient;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.deploymentService = deploymentService;
        this.deploymentTimeoutInSeconds = deploymentTimeoutInSeconds;
    }

    /**
     * One result item per object still to import into the target system; Cloud TPM objects are
     * left to the B2B transport.
     */
    public void transport(TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        Transport transport = request.getTransport();
        Agent targetAgent = request.getTargetAgent();
        // Decides whether every DAO read of this run uses the batch SQL session.
        boolean batchMode = request.isUseBatchSqlSession();
        // Index of all transport items by id, used to find the source item each target item points
        // to.
        Map<String, TransportItem> idToItem = buildIdToObjectMap(transport.getTransportItems(), TransportItem::getId);
        String prevLandscapeItemId = request.getPrevLandscapeItem().getId();
        List<TrackedObject> iflowsToDeploy = new ArrayList<>();
        for (TransportItem targetItem : request.getTargetTransportItems()) {
            // The source item is found by the id the target item stores; findPrevItem then picks
            // the version held on the previous landscape item, and that version is what gets
            // uploaded.
            TransportItem sourceItem = idToItem.get(targetItem.getSourceTransportItemId());
            TransportItem prevItem = findPrevItem(transport, prevLandscapeItemId, idToItem, targetItem);
            TrackedObject sourceObject = trackedObjectDao.getById(sourceItem.getTrackedObjectId(), batchMode);
            // When no previous-landscape item exists, findPrevItem returns the source item itself,
            // and the object already read is reused instead of being read a second time.
            TrackedObject prevObject = prevItem == sourceItem ? sourceObject : trackedObjectDao.getById(prevItem.getTrackedObjectId(), batchMode);
            ObjectTransportContext context = new ObjectTransportContext(transport.getId(), sourceObject, prevObject);
            context.setTransportItemId(targetItem.getId());
            context.setStatus(TransportProcessStatus.IN_PROGRESS);
            // The context joins the results before any remote call, so an object shows up even if
            // its import throws; it starts as IN_PROGRESS.
            transportProcess.getResultItems().add(context);
            if (sourceObject.getRegistryType() == RegistryType.CLOUD_TPM) {
                // Cloud TPM objects keep the context at IN_PROGRESS and skip the syncResult at the
                // end of this iteration.
                continue;
            }
            try {
                switch (sourceObject.getObjectType()) {
                    case PACKAGE -> {
                        // Found or created under the target item's name with the source displayed
                        // name. Because uploadIFlow also finds or creates its package, it doesn't
                        // matter whether a package item comes before or after its iFlows.
                        findOrCreatePackage(targetAgent, targetItem.getObjectName(), sourceObject.getDisplayedName());
                        context.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
                    }
                    // Only an iFlow whose upload returns is queued for deployment; one that throws
                    // is never deployed.
                    case CPI_IFLOW -> iflowsToDeploy.add(uploadIFlow(transportProcess, context, prevObject, targetItem, targetAgent, batchMode));
                    default -> {
                        // Unsupported types are marked SKIPPED with a message instead of failing
                        // the process.
                        context.setStatus(TransportProcessStatus.SKIPPED);
                        context.setErrorMessage(String.format("Transport of %s objects is not supported", sourceObject.getObjectType().getTitle()));
                    }
                }
                // Only objects created on the target get a TransportedCpiObject and a progress
                // line; SKIPPED contexts get neither.
                if (context.getStatus() == TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM) {
                    context.setTransportedObject(new TransportedCpiObject(targetItem.getObjectName(), sourceObject.getObjectType()));
                    transportProcess.logProgress(String.format("%s %s is imported to %s as %s", sourceObject.getObjectType().getTitle(),
                        sourceObject.getName(), targetAgent.getSystemId(), targetItem.getObjectName()));
                }
            } catch (Exception ex) {
                // DefaultExceptionHandler writes any failure of this item into its context, and
                // the loop goes on with the next item, so one object never stops the others.
                new DefaultExceptionHandler().handleException(ex, context);
                transportProcess.logProgress(String.format("Import of %s failed: %s", sourceObject.getName(), context.getErrorMessage()));
            }
            // Syncing after every item makes the progress visible while the loop is still running.
            transportProcess.syncResult();
        }
        // Deployment starts only after all items are handled, so it covers every iFlow uploaded in
        // this run at once.
        deploy(transportProcess, iflowsToDeploy, targetAgent);
    }

    /**
     * Uploads one iFlow under the target item's name, then copies its externalized parameters from
     * the previous agent, mapped to the target landscape item. It returns an in-memory
     * TrackedObject describing the iFlow on the target, for deploy. The caller passes prevObject,
     * the version on the previous landscape item, as versionToUpload.
     */
    private TrackedObject uploadIFlow(TransportProcess transportProcess, ObjectTransportContext context, TrackedObject versionToUpload,
                                      TransportItem targetItem, Agent targetAgent, boolean batchMode) {
        TrackedObject.AdditionalData sourceData = versionToUpload.getDeserializedAdditionalData();
        String targetName = targetItem.getObjectName();
        // Looks on the target agent for the newest iFlow with the target name that is not deleted,
        // which tells an update apart from a first import.
        List<TrackedObject> onTarget = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .agentId(targetAgent.getId()).objectNames(List.of(targetName)).objectTypes(List.of(TrackedObjectType.CPI_IFLOW))
            .isLastObjects(true).isDeleted(false).build(), batchMode);
        // an iFlow already on the target is updated in its package there
        TrackedObject.AdditionalData packageData = sourceData;
        // Stays null for an update, so the target iFlow's package data decides the package below.
        String packageTechnicalName = null;
        if (!onTarget.isEmpty()) {
            // For an update, the id of the target object is saved on the item before anything
            // changes, so a rollback can find it.
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetItem, targetAgent, targetName, TrackedObjectType.CPI_IFLOW, batchMode);
            // Only the first search hit's data is used.
            packageData = onTarget.get(0).getDeserializedAdditionalData();
        } else {
            // a package transported together with the iFlow is used under its target name
            packageTechnicalName = findTransportedPackageName(transportProcess, sourceData.getPackageTechnicalName(), batchMode);
        }
        // First-import example: source package P, transported in this run as P2, gives P2; if P is
        // not in this run, P is used with the source displayed name. Either way the package is
        // created if the tenant lacks it.
        IntegrationPackage targetPackage = findOrCreatePackage(targetAgent,
            packageTechnicalName != null ? packageTechnicalName : packageData.getPackageTechnicalName(), packageData.getPackageDisplayedName());
        // Must run before getPayloadEntry is read below.
        trackedObjectModelInitializationService.initPayload(versionToUpload, batchMode);
        // The package fields come from the package as found or created on the tenant, so its
        // actual technical name, displayed name and external id are used.
        cpiClientsDecorator.createOrUpdateIflow(targetAgent, targetPackage.getTechnicalName(), targetPackage.getDisplayedName(), targetPackage.getExternalId(),
            targetName, versionToUpload.getDisplayedName(), sourceData.getArtifactDescription(), versionToUpload.getPayloadEntry().getDecompressedPayload());

        // Parameters are read from the previous agent under the iFlow's name there, not from the
        // target.
        List<CpiExternalConfiguration> sourceParameters = externalConfigurationsClient.getCpiExternalConfigurations(
            requestContextCreationService.createRequestContext(transportProcess.getStartTransportProcessRequest().getPrevAgent()), versionToUpload.getName());
        // When the previous agent has no externalized parameters, the whole configuration step is
        // skipped.
        if (!sourceParameters.isEmpty()) {
            CpiIflowTransportConfigurationData configuration = transportConfigurationSimpleService.buildCpiIflowTransportConfigurationData(
                transportProcess.getStartTransportProcessRequest().getTransport().getLandscape(), sourceParameters);
            // For each parameter key, keeps only the value for the target item's landscape item;
            // the third constructor argument is passed as null.
            List<CpiExternalConfiguration> targetParameters = configuration.getExternalConfigurationParameters().stream()
                .map(parameter -> new CpiExternalConfiguration(parameter.getTransportConfigurationParameterMetadata().getParameterKey(),
                    parameter.getLandscapeItemIdToValue().get(targetItem.getLandscapeItemId()), null))
                .toList();
            // Uploaded after the iFlow itself, under the target name.
            externalConfigurationsClient.uploadCpiExternalConfiguration(requestContextCreationService.createRequestContext(targetAgent), targetName, targetParameters);
        }
        // The modification date and the DAO update happen only after the upload and configuration
        // went through; an exception before this point leaves the item unchanged.
        targetItem.setObjectModificationDate(new Date());
        transportDao.updateTransportItem(targetItem);
        // This status makes transport attach a TransportedCpiObject and makes deploy mark the
        // context.
        context.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);

        // Built only to be returned for deploy, not stored here: it names the iFlow on the target
        // agent, with its package's displayed name as swcName and the source runtime location.
        TrackedObject iflowOnTarget = new TrackedObject();
        iflowOnTarget.setOrganizationId(targetAgent.getOrganizationId());
        iflowOnTarget.setAgentId(targetAgent.getId());
        iflowOnTarget.setObjectType(TrackedObjectType.CPI_IFLOW);
        iflowOnTarget.setName(targetName);
        iflowOnTarget.setDisplayedName(versionToUpload.getDisplayedName());
        iflowOnTarget.setSwcName(targetPackage.getDisplayedName());
        iflowOnTarget.getDeserializedAdditionalData().setRuntimeLocationId(sourceData.getRuntimeLocationId());
        return iflowOnTarget;
    }

    /**
     * Returns the target name of a package transported in this process whose previous-landscape
     * version has the given technical name, or null if none does. It reads the previous object of
     * every target item, package or not.
     */
    private String findTransportedPackageName(TransportProcess transportProcess, String packageTechnicalName, boolean batchMode) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        Transport transport = request.getTransport();
        Map<String, TransportItem> idToItem = buildIdToObjectMap(transport.getTransportItems(), TransportItem::getId);
        String prevLandscapeItemId = request.getPrevLandscapeItem().getId();
        for (TransportItem packageItem : request.getTargetTransportItems()) {
            TransportItem prevItem = findPrevItem(transport, prevLandscapeItemId, idToItem, packageItem);
            TrackedObject prevObject = trackedObjectDao.getById(prevItem.getTrackedObjectId(), batchMode);
            // Matches on the name of the previous version, and the first match wins.
            if (prevObject.getObjectType() == TrackedObjectType.PACKAGE && packageTechnicalName.equals(prevObject.getName())) {
                return packageItem.getObjectName();
            }
        }
        return null;
    }

    /**
     * The item of the previous landscape item with the same source item, else the source item.
     */
    private TransportItem findPrevItem(Transport transport, String prevLandscapeItemId, Map<String, TransportItem> idToItem, TransportItem targetItem) {
        // Example: when importing to the third landscape item, prevLandscapeItemId names the
        // second, and the item there with the same source item id is returned. If no such item
        // exists, as when the previous landscape item holds only the source item, idToItem
        // supplies the source item.
        return transport.getTransportItems().stream()
            .filter(item -> prevLandscapeItemId.equals(item.getLandscapeItemId()) && targetItem.getSourceTransportItemId().equals(item.getSourceTransportItemId()))
            .findFirst().orElse(idToItem.get(targetItem.getSourceTransportItemId()));
    }

    /**
     * Looks the package up by technical name first, so an existing package is reused rather than
     * created again; the displayed name only matters when a package is created.
     */
    private IntegrationPackage findOrCreatePackage(Agent agent, String technicalName, String displayedName) {
        IntegrationPackage integrationPackage = cpiClientsDecorator.getIntegrationPackageByTechnicalName(agent, technicalName, false);
        return integrationPackage != null ? integrationPackage : cpiClientsDecorator.createIntegrationPackage(agent, technicalName, displayedName, null);
    }

    /**
     * The imported iFlows are deployed one after another; how it went shows in the progress.
     */
    private void deploy(TransportProcess transportProcess, List<TrackedObject> iflows, Agent targetAgent) {
        // With no uploaded iFlows, no deployment process is created at all.
        if (iflows.isEmpty()) {
            return;
        }
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        DeploymentProcess.Request deploymentRequest = new DeploymentProcess.Request();
        // The deployment runs on behalf of the transport's creator, in the same organization.
        deploymentRequest.setOrganizationId(request.getOrganizationId());
        deploymentRequest.setCurrentUserName(request.getCreatorUserName());
        deploymentRequest.setCurrentUserTechnicalId(request.getCreatorUserTechnicalId());
        // The operation is DEPLOY for iflows.size() objects, with the configured timeout.
        deploymentRequest.setBusinessData(new DeploymentRequestDto(DeploymentRequestDto.Operation.DEPLOY, iflows.size(), 0, deploymentTimeoutInSeconds));
        // Each run gets a fresh random id; the deployment targets the same agent the iFlows were
        // uploaded to.
        DeploymentProcess deploymentProcess = new DeploymentProcess(UUID.randomUUID().toString(), deploymentRequest, targetAgent, iflows);
        deploymentService.executeDeployment(deploymentProcess);
        // The deployment's progress lines are copied into the transport's progress after
        // executeDeployment returns.
        deploymentProcess.getProgressLogs().forEach(transportProcess::logProgress);
        for (ObjectTransportContext context : transportProcess.getResultItems()) {
            // Marks every iFlow context created in this run; contexts of failed or skipped items
            // are left alone.
            if (context.getStatus() == TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM && context.getSourceTrackedObjectType() == TrackedObjectType.CPI_IFLOW) {
                context.setDeploymentTriggered(true);
                // Outcomes are not mapped back per iFlow: with 3 iFlows and a success count of 2,
                // all three contexts get the warning.
                if (deploymentProcess.getSuccessCount() < iflows.size()) {
                    context.setWarningMessage("Not every imported iFlow could be deployed, see the progress of the process");
                }
            }
        }
        // A final sync makes the deployment flags and warnings visible.
        transportProcess.syncResult();
    }
}
