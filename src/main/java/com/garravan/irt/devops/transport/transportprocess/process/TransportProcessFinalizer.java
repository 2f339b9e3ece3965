/*
 * Finishes a transport process on the pipeline's last route, whether the import and
 * synchronization went through or an error message arrived instead. It takes the process from
 * TransportProcessManager's cache, loads the transport and walks the process's result items. With
 * no error, each transported object is looked up among the latest non-deleted tracked objects of
 * the target agent, and its target item either takes that object or its context is failed. The
 * transport's status is then derived from all target items, and the transport id leaves the
 * Hazelcast set that TransportProcessStarter filled. Finally the process is marked finished and a
 * completion event carrying the landscape and tickets is published.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records what a transport process did: each imported object's target item takes the tracked
 * object the synchronization found on the target system. The transport is imported once every
 * target item is; its completion is published.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessFinalizer {

    private final TransportProcessManager transportProcessManager;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final HazelcastInstance hazelcastInstance;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * All three headers come from the pipeline; errorMessage is set only when the import threw or
     * the synchronization check failed. When the process can't be found, only an error is logged,
     * and neither the transport nor the processing set is touched.
     */
    @Transactional
    public void finishTransportProcess(@Header("processId") String processId,
                                       @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent,
                                       @Header("errorMessage") String errorMessage) {
        // A route entered from the synchronization's finished event may carry no processId header,
        // so the id is taken from the event's request-id list. For example, a list holding "abc"
        // gives processId abc, while a missing or empty list leaves it null.
        if (processId == null && synchronizationFinishedEvent != null) {
            List<?> processIds = (List<?>) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name());
            processId = processIds == null || processIds.isEmpty() ? null : (String) processIds.get(0);
        }
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(processId).orElse(null);
        if (transportProcess == null) {
            log.error("Transport process {} is not found, it can't be finished: {}", processId, errorMessage);
            return;
        }
        // Moving to FINALIZATION and syncing it first lets observers of the cached process see
        // finalization under way before the database work starts.
        transportProcess.setStage(TransportProcessStage.FINALIZATION);
        transportProcess.syncResult();
        String organizationId = transportProcess.getOrganizationId();
        Transport transport = transportDao.getByIdAndOrganizationId(transportProcess.getStartTransportProcessRequest().getTransportId(), organizationId, false);
        String targetAgentId = transportProcess.getStartTransportProcessRequest().getTargetAgent().getId();

        // A pipeline error becomes the first line of the joined message. It also keeps every
        // object below from being looked up on the target, so no item is set to IMPORTED in this
        // run.
        List<String> errors = new ArrayList<>();
        if (StringUtils.isNotBlank(errorMessage)) {
            errors.add(errorMessage);
        }
        for (ObjectTransportContext context : transportProcess.getResultItems()) {
            // Result items are matched to transport items by id; a context whose item id matches
            // no item of the transport is skipped and nothing is saved for it.
            TransportItem targetItem = transport.getTransportItems().stream().filter(item -> item.getId().equals(context.getTransportItemId())).findFirst().orElse(null);
            if (targetItem == null) {
                continue;
            }
            // When the import did not fail, an object that is missing on the target after
            // synchronization fails its context but leaves the item's own status as it was. A
            // found object gives the item the target's tracked object id and modification date and
            // clears the item's old error.
            if (context.getTransportedObject() != null && StringUtils.isBlank(errorMessage)) {
                TrackedObject importedVersion = findOnTarget(context, targetAgentId, organizationId);
                if (importedVersion == null) {
                    context.setStatus(TransportProcessStatus.FAILED);
                    context.setErrorMessage(String.format("%s is not found on the target system after the import", context.getTransportedObject().getName()));
                } else {
                    targetItem.setTrackedObjectId(importedVersion.getId());
                    targetItem.setObjectModificationDate(importedVersion.getLastChangeDate());
                    targetItem.setStatus(TransportItemStatus.IMPORTED);
                    targetItem.setErrorMessage(null);
                    context.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
                }
            } else if (context.getStatus() == TransportProcessStatus.SKIPPED) {
                targetItem.setStatus(TransportItemStatus.SKIPPED);
            }
            // Each context error is copied to its item and added to the joined message with the
            // source object name in front, for example "orders: orders is not found on the target
            // system after the import".
            if (StringUtils.isNotBlank(context.getErrorMessage())) {
                targetItem.setErrorMessage(context.getErrorMessage());
                errors.add(String.format("%s: %s", context.getSourceTrackedObjectName(), context.getErrorMessage()));
            }
            transportDao.updateTransportItem(targetItem);
        }

        // Only items with a source transport item id count as target items. For example, three
        // target items with two IMPORTED and one still failed give IN_PROGRESS, while two IMPORTED
        // and one SKIPPED give IMPORTED. With no target items at all, allMatch is true and the
        // transport becomes IMPORTED.
        boolean allTargetsDone = transport.getTransportItems().stream()
            .filter(item -> item.getSourceTransportItemId() != null)
            .allMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED || item.getStatus() == TransportItemStatus.SKIPPED);
        transport.setStatus(allTargetsDone ? TransportStatus.IMPORTED : TransportStatus.IN_PROGRESS);
        transport.setImportedBy(transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId());
        // The collected errors are joined with newlines, and the stored message is null when there
        // are none. serializeAdditionalData comes after the setter so the saved transport carries
        // the message.
        transport.getDeserializedAdditionalData().setTransportProcessErrorMessage(errors.isEmpty() ? null : String.join("\n", errors));
        transport.serializeAdditionalData();
        transportDao.update(transport);
        // Removing the id frees the transport for a new process, because TransportProcessStarter
        // refuses to start one while the id is in this set.
        hazelcastInstance.getSet("processingTransportIds").remove(transport.getId());

        // The process takes the same joined message that was stored on the transport.
        transportProcess.setErrorMessage(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage());
        transportProcess.setStage(TransportProcessStage.TRANSPORT_PROCESS_COMPLETED);
        transportProcess.setEndTime(new Date());
        // The duration is the end time minus the start time in milliseconds; for example, a start
        // at 10:00:00.000 and an end at 10:00:05.250 give 5250.
        transportProcess.setDuration(transportProcess.getEndTime().getTime() - transportProcess.getStartTime().getTime());
        transportProcess.setFinished(true);
        transportProcess.logProgress(String.format("Transport %s is %s", transport.getTechnicalTransportId(), transport.getStatus()));
        transportProcess.syncResult();

        // The landscape is searched again with agent properties so the published transport carries
        // it. get(0) takes the first hit and throws IndexOutOfBoundsException when the search
        // returns none.
        Landscape landscape = landscapeSearchService.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
            .landscapeIds(List.of(transport.getLandscapeId())).initAgentProperties(true).build(), false).get(0);
        transport.setLandscape(landscape);
        transportModelInitializationService.initTickets(transport);
        applicationEventPublisher.publishEvent(new TransportProcessCompletedEvent(transport, transportProcess.getType(),
            transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId()));
    }

    /**
     * Searches the target agent for the latest, non-deleted tracked objects with the transported
     * object's name and type, and returns the first hit or null. When several match, the first
     * returned is used.
     */
    private TrackedObject findOnTarget(ObjectTransportContext context, String targetAgentId, String organizationId) {
        List<TrackedObject> found = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(targetAgentId)
            .objectNames(List.of(context.getTransportedObject().getName()))
            .objectTypes(List.of(context.getTransportedObject().getObjectType()))
            .isLastObjects(true)
            .isDeleted(false)
            .build(), false);
        return found.isEmpty() ? null : found.get(0);
    }
}
