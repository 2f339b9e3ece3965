/*
 * Runs a restore as a chain of Camel bean steps that share state through an in-memory map of
 * processes keyed by request id. Registration must run first: it puts requestId and organizationId
 * into the headers that later steps read and stores the RestoreProcess. Every later step looks the
 * process up by that header and throws if it is absent. Versions are validated against the agent,
 * loaded again by each step that needs them, and the last step records the error message and marks
 * the process finished. Finished processes stay in the map, so their result can still be read
 * through getProcess.
 */
package com.garravan.irt.service.restoring;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.Headers;
import org.springframework.stereotype.Service;

/**
 * Puts tracked versions of packages and iFlows back on the agent's tenant (RestoreCpiArtifactsRouter):
 * the tenant is synchronized first, the packages are created where they are missing, the iFlows
 * are uploaded with the bundle of the chosen version, and the tenant is synchronized again.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiArtifactsRestoringService {

    /**
     * Only these two types pass getTrackedObjects. Any other tracked object type is rejected.
     */
    private static final Set<TrackedObjectType> RESTORABLE_TYPES = Set.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW);

    /**
     * Keyed by request id. Registering an id that is already present replaces the earlier process.
     */
    private final Map<String, RestoreProcess> restoreProcesses = new ConcurrentHashMap<>();
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiClientsDecorator cpiClientsDecorator;

    /**
     * What to restore: versions (tracked object ids) of packages and iFlows of one CPI agent.
     */
    @Getter
    @Setter
    @ToString
    public static class RestoreCpiArtifactsRequest implements Serializable {
        private String requestId;
        private String organizationId;
        private String agentId;
        /**
         * Starts empty, so a request that never sets ids is caught by the emptiness check instead
         * of failing on null.
         */
        private List<String> trackedObjectIds = new ArrayList<>();
    }

    /**
     * A restore in progress and its outcome.
     */
    @Getter
    @ToString
    public static class RestoreProcess implements Serializable {
        private final String requestId;
        private final String organizationId;
        private final String agentId;
        private final List<String> trackedObjectIds;
        /**
         * Created together with the process. Steps set its stage, and the final step sets its
         * error message.
         */
        private final RestoreArtifactsResult result = new RestoreArtifactsResult();
        /**
         * Has no setter. Only finishRestoreArtifactsProcess sets it to true, directly on the
         * field.
         */
        private boolean finished;

        RestoreProcess(RestoreCpiArtifactsRequest request) {
            this.requestId = request.getRequestId();
            this.organizationId = request.getOrganizationId();
            this.agentId = request.getAgentId();
            // The request's list is kept by reference, not copied, so validation through
            // getProcess checks the same ids the request carries.
            this.trackedObjectIds = request.getTrackedObjectIds();
        }
    }

    /**
     * Gives the request a random UUID id when it has none, then exposes requestId and
     * organizationId as headers for the following steps. The request is returned so it remains the
     * message body.
     */
    public RestoreCpiArtifactsRequest registerCpiRestoreArtifactsProcess(@Body RestoreCpiArtifactsRequest request, @Headers Map<String, Object> headers) {
        if (request.getRequestId() == null) {
            request.setRequestId(UUID.randomUUID().toString());
        }
        headers.put("requestId", request.getRequestId());
        headers.put("organizationId", request.getOrganizationId());
        restoreProcesses.put(request.getRequestId(), new RestoreProcess(request));
        log.info("Restoring of artifacts {} is registered", request);
        return request;
    }

    /**
     * Every version must be a package or an iFlow of the request's agent.
     */
    public void checkObjectsBeforeArtifactsRestore(@Body RestoreCpiArtifactsRequest request) {
        // The agent must exist in the request's organization before the ids are looked at. An
        // empty id list fails with a message asking for a choice.
        if (agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId(), false) == null) {
            throw new ApplicationException(String.format("Agent with id %s was not found", request.getAgentId()));
        }
        if (request.getTrackedObjectIds().isEmpty()) {
            throw new ApplicationException("Choose the versions of packages or iFlows to restore");
        }
        // Loads every version only to validate it and discards the list. The first id that is
        // missing, belongs to another agent or is of another type throws.
        getTrackedObjects(getProcess(request.getRequestId()));
    }

    public CttSynchronizationRequest createSynchronizationRequestForArtifactsRestoreProcess(@Header("requestId") String requestId) {
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        synchronizationRequest.setAgentId(getProcess(requestId).getAgentId());
        // Synchronizes only the agent's packages and iFlows, the two restorable types.
        synchronizationRequest.setObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        return synchronizationRequest;
    }

    public RestoreProcess processSynchronizationResultOfArtifactsRestoreProcess(@Header("requestId") String requestId,
                                                                               @Header("restoreArtifactsResultStage") RestoreArtifactsResult.Stage stage) {
        // The stage header is stored as is, and the process is returned as the new body.
        RestoreProcess process = getProcess(requestId);
        process.getResult().setStage(stage);
        return process;
    }

    public Agent getAgent(@Header("requestId") String requestId) {
        RestoreProcess process = getProcess(requestId);
        // Marks the result RESTORING before the agent is read again from the DAO. The agent is not
        // cached from the earlier check.
        process.getResult().setStage(RestoreArtifactsResult.Stage.RESTORING);
        return agentDao.getByIdAndOrganizationId(process.getAgentId(), process.getOrganizationId(), false);
    }

    /**
     * The packages of the chosen versions: the packages themselves and those of the iFlows.
     */
    public List<IntegrationPackage> preparePackageForRestore(@Header("requestId") String requestId) {
        // A LinkedHashMap keyed by package technical name keeps first-seen order and drops
        // duplicates. Example: versions of package P and of iFlows A and B inside P yield one
        // IntegrationPackage P.
        Map<String, IntegrationPackage> packages = new LinkedHashMap<>();
        for (TrackedObject trackedObject : getTrackedObjects(getProcess(requestId))) {
            IntegrationPackage integrationPackage = new IntegrationPackage();
            boolean isPackage = trackedObject.getObjectType() == TrackedObjectType.PACKAGE;
            // For an iFlow, the package names come from the version's stored additional data, not
            // from the tenant.
            integrationPackage.setTechnicalName(isPackage ? trackedObject.getName() : trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
            integrationPackage.setDisplayedName(isPackage ? trackedObject.getDisplayedName() : trackedObject.getDeserializedAdditionalData().getPackageDisplayedName());
            // putIfAbsent keeps the first displayed name seen when the same technical name comes
            // again.
            packages.putIfAbsent(integrationPackage.getTechnicalName(), integrationPackage);
        }
        return new ArrayList<>(packages.values());
    }

    public void restorePackage(@Body IntegrationPackage integrationPackage, @Header("agent") Agent agent) {
        // Creates the package only when the tenant has none with that technical name. An existing
        // package is left untouched, and the last argument is passed as null.
        if (cpiClientsDecorator.getIntegrationPackageByTechnicalName(agent, integrationPackage.getTechnicalName(), false) == null) {
            cpiClientsDecorator.createIntegrationPackage(agent, integrationPackage.getTechnicalName(), integrationPackage.getDisplayedName(), null);
        }
    }

    public List<TrackedObject> prepareArtifactsForRestore(@Header("requestId") String requestId) {
        // Keeps only the iFlow versions, since packages were handled by the package steps. The ids
        // are loaded and checked again here.
        return getTrackedObjects(getProcess(requestId)).stream().filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW).toList();
    }

    /**
     * Uploads the iFlow's bundle of the chosen version, creating the iFlow when it is gone.
     */
    public void restoreArtifact(@Body TrackedObject iflow, @Header("agent") Agent agent) {
        // The bundle is read by the version's payload id within the version's own organization.
        BlobStoreEntry bundle = blobStoreEntryDao.getByIdAndOrganizationId(iflow.getPayloadId(), iflow.getOrganizationId(), false);
        // A missing entry or missing payload throws for this iFlow rather than uploading nothing.
        if (bundle == null || bundle.getPayload() == null) {
            throw new ApplicationException(String.format("The bundle of iFlow %s version %s is not stored", iflow.getName(), iflow.getRevision()));
        }
        // Hands the decompressed payload to createOrUpdateIFlow, which receives the whole tracked
        // version as well.
        cpiClientsDecorator.createOrUpdateIFlow(agent, iflow, bundle.getDecompressedPayload());
    }

    public void finishRestoreArtifactsProcess(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        // Unlike the other steps, this does not throw for a null or unregistered id. In that case
        // it only logs the error message and returns.
        RestoreProcess process = requestId != null ? restoreProcesses.get(requestId) : null;
        if (process == null) {
            log.warn("Restoring of artifacts {} is not registered: {}", requestId, errorMessage);
            return;
        }
        // The errorMessage header is stored as is, including when it is null.
        process.getResult().setErrorMessage(errorMessage);
        process.finished = true;
        log.info("Restoring of artifacts {} is finished: {}", requestId, process.getResult());
    }

    /**
     * The process of the request, while the program runs.
     */
    public RestoreProcess getProcess(String requestId) {
        // ConcurrentHashMap rejects a null key, so a null requestId throws NullPointerException
        // before this check is reached.
        RestoreProcess process = restoreProcesses.get(requestId);
        if (process == null) {
            throw new ApplicationException(String.format("Restoring of artifacts %s is not registered", requestId));
        }
        return process;
    }

    private List<TrackedObject> getTrackedObjects(RestoreProcess process) {
        List<TrackedObject> trackedObjects = new ArrayList<>();
        for (String trackedObjectId : process.getTrackedObjectIds()) {
            TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, process.getOrganizationId(), false);
            // Each id is read in the process's organization and must name a package or iFlow of
            // the process's agent. Duplicate ids are not merged and appear twice in the result.
            if (trackedObject == null || !process.getAgentId().equals(trackedObject.getAgentId()) || !RESTORABLE_TYPES.contains(trackedObject.getObjectType())) {
                throw new ApplicationException(String.format("Tracked object %s is not a package or an iFlow of the agent", trackedObjectId));
            }
            trackedObjects.add(trackedObject);
        }
        return trackedObjects;
    }
}
