/*
 * Builds a rename-process start request from the API request by loading the resource's tracked
 * object with its linked objects, validating it and finding its IFlow parent. The IFlow supplies
 * the technical name, package name and group id, and its agent id is used to load the agent
 * attached to the request. When no IFlow parent exists, an ApplicationException is thrown instead.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementProcessValidator;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class StartRenameIFlowResourceProcessRequestFactory {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public StartRenameIFlowResourceProcessRequest create(RenameIFlowResourceRequest renameIFlowResourceRequest) {
        log.debug("#create: renameIFlowResourceRequest = {}", renameIFlowResourceRequest);
        boolean batchMode = false;
        // Loads the resource scoped to the caller's organization with default initialization
        // parameters; the linked objects are needed so that its parents can be scanned below.
        TrackedObject resourceTrackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(
            renameIFlowResourceRequest.getResourceTrackedObjectId(),
            renameIFlowResourceRequest.getOrganizationId(),
            TrackedObjectInitializationParameters.builder().build(),
            false
        );

        // Validation runs before getParentObjects is called on the loaded object.
        IflowResourceManagementProcessValidator.validateResourceTrackedObject(resourceTrackedObject, renameIFlowResourceRequest.getResourceTrackedObjectId());

        TrackedObject iflowTrackedObject = null;

        // Takes the first parent of type CPI_IFLOW; if a resource has several IFlow parents, the
        // later ones are ignored.
        for (TrackedObject parentObject : resourceTrackedObject.getParentObjects()) {
            if (TrackedObjectType.CPI_IFLOW.equals(parentObject.getObjectType())) {
                iflowTrackedObject = parentObject;
                break;
            }
        }

        if (iflowTrackedObject == null) {
            throw new ApplicationException(String.format("IFlow resource renaming feature works only for SCRIPT/MAPPING objects having IFlow as a parent. Can't find IFlow as a parent of '%s'", resourceTrackedObject.getName()));
        }

        // The agent is looked up through the IFlow's agent id, not through the resource.
        Agent agent = agentDao.getById(iflowTrackedObject.getAgentId());

        // Each call gets a fresh random request id, so two calls for the same rename yield
        // different ids; the name, package and group come from the IFlow, and the rest comes from
        // the incoming request.
        return StartRenameIFlowResourceProcessRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .currentUserName(renameIFlowResourceRequest.getCurrentUserName())
            .currentUserTechnicalId(renameIFlowResourceRequest.getCurrentUserTechnicalId())
            .organizationId(renameIFlowResourceRequest.getOrganizationId())
            .useBatchSqlSession(renameIFlowResourceRequest.isUseBatchSqlSession())
            .newName(renameIFlowResourceRequest.getNewName())
            .resourceTrackedObjectId(renameIFlowResourceRequest.getResourceTrackedObjectId())
            .iflowTechnicalName(iflowTrackedObject.getName())
            .packageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())
            .iflowTrackedObjectGroupId(iflowTrackedObject.getGroupId())
            .skipInitialSynchronization(renameIFlowResourceRequest.isSkipInitialSynchronization())
            .cpiAgent(agent)
            .build();
    }
}
