/*
 * Renames a resource inside an integration flow on a CPI agent. The single method loads and
 * validates the resource's tracked object, then finds the latest tracked version of the owning
 * flow by technical name, type and agent. It reads that flow's archive from blob storage and
 * rebuilds the flow model from the decompressed payload. It then renames the resource in the model
 * and sends the rebuilt bundle back through the CPI client. Each step needs values from the one
 * before it, and no state is kept between calls.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceProcessRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementProcessValidator;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowResourceManagementService {

    private final CpiClientsDecorator cpiClientsDecorator;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public void renameIFlowResource(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        log.debug("#renameIFlowResource: renameIFlowResourceProcess = {}", renameIFlowResourceProcess);
        StartRenameIFlowResourceProcessRequest startRenameIFlowResourceProcessRequest =
            renameIFlowResourceProcess.getStartRenameIFlowResourceProcessRequest();

        TrackedObject resourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
            startRenameIFlowResourceProcessRequest.getResourceTrackedObjectId(),
            startRenameIFlowResourceProcessRequest.getOrganizationId(),
            startRenameIFlowResourceProcessRequest.isUseBatchSqlSession()
        );
        // Validation runs before the flow lookup, so a bad resource stops the process before any
        // archive is read or anything is sent to the agent.
        IflowResourceManagementProcessValidator.validateResourceTrackedObject(
            resourceTrackedObject, startRenameIFlowResourceProcessRequest.getResourceTrackedObjectId()
        );

        // The flow is found by its technical name from the request, not through the resource. The
        // latest version is taken so that its archive id points at the current content. This
        // lookup receives no batch-session flag.
        TrackedObject iflowTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
            startRenameIFlowResourceProcessRequest.getIflowTechnicalName(),
            TrackedObjectType.CPI_IFLOW,
            startRenameIFlowResourceProcessRequest.getCpiAgent().getId(),
            startRenameIFlowResourceProcessRequest.getOrganizationId()
        );
        // The archive id comes from the flow's deserialized additional data. The same organization
        // and batch-session flag as the resource lookup are used for this read.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            iflowTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
            startRenameIFlowResourceProcessRequest.getOrganizationId(),
            startRenameIFlowResourceProcessRequest.isUseBatchSqlSession()

        );

        // The tracked resource stores a full name. Only the resource part extracted here is passed
        // to the model as the old name to match.
        String oldName = TrackedObject.extractIFlowResourceNameFromFullName(resourceTrackedObject.getName());
        byte[] bundledModel = blobStoreEntry.getDecompressedPayload();
        IFlowModel iFlowModel = IFlowModel.create(
            iflowTrackedObject.getName(),
            bundledModel
        );

        // Nothing from this call is kept, and the bundle sent next is read from iFlowModel, so the
        // rename has to be held by that model.
        IFlowModelParser.renameResource(
            iFlowModel,
            resourceTrackedObject.getObjectType(),
            oldName,
            startRenameIFlowResourceProcessRequest.getNewName()
        );

        // The rebuilt bundle is uploaded, not the original payload. The final argument is true for
        // every rename.
        cpiClientsDecorator.createOrUpdateIFlow(
            startRenameIFlowResourceProcessRequest.getCpiAgent(),
            iflowTrackedObject,
            iFlowModel.getBundledModel(),
            true
        );
    }

}
