/*
 * Builds and stores one transport from a creation request in a single transaction. The landscape
 * and the tracked objects are checked first. The transport then gets the next technical number,
 * one item per object on the landscape's first system, one per target system, and a status set by
 * the approval rules. The transport is inserted together with the request's ticket ids, and an
 * approval event is published only when the transport waits for approval.
 */
package com.garravan.irt.devops.transport.creationprocess.process;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates one transport: an item per object on the source system and, for each target system, an
 * item with the name the object will get there. Where reviewers must approve the first target, the
 * transport waits for approval.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportCreationService {

    private final TransportDao transportDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Transactional
    public Transport createTransport(CreateTransportRequest request, String organizationId, String userTechnicalId) {
        // The lookup is limited to the caller's organization, so a landscape of another
        // organization is reported as not found.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(request.getLandscapeId(), organizationId, false);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Landscape %s is not found", request.getLandscapeId()));
        }
        if (landscape.getDeserializedAdditionalData().isArchived()) {
            throw new ApplicationException(String.format("Landscape %s is archived", landscape.getName()));
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setTrackedObjectIds(request.getTrackedObjectIds());
        // An empty id list skips the query and goes straight to the no-objects error; a search
        // that finds nothing ends the same way.
        List<TrackedObject> trackedObjects = request.getTrackedObjectIds().isEmpty() ? List.of() : trackedObjectDao.searchByCriteria(criteria, false);
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(String.format("Transport %s has no objects", request.getName()));
        }

        Transport transport = new Transport();
        transport.setId(UUID.randomUUID().toString());
        // The number is one above the organization's highest so far, e.g. a maximum of 41 gives
        // TR-42.
        transport.setTechnicalTransportId("TR-" + (transportDao.selectMaxTechnicalTransportNumber(organizationId) + 1));
        transport.setName(request.getName());
        transport.setOrganizationId(organizationId);
        transport.setTransportType(request.getType());
        transport.setActive(true);
        transport.setValid(true);
        transport.setLandscapeId(landscape.getId());
        transport.setGroupId(request.getGroupId());
        transport.setExternalId(request.getExternalId());
        transport.setCreationDate(new Date());
        transport.setCreatedBy(userTechnicalId);
        transport.setLandscape(landscape);

        // The first landscape item serves as the source system, where each object's item starts as
        // already imported.
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        ParameterMappingRules nameMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        List<TransportItem> transportItems = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            List<TransportItem> itemsOfObject = new ArrayList<>();
            TransportItem sourceItem = newItem(transport, landscapeItems.get(0), trackedObject.getName(), TransportItemStatus.IMPORTED);
            sourceItem.setTrackedObjectId(trackedObject.getId());
            sourceItem.setObjectModificationDate(trackedObject.getLastChangeDate());
            itemsOfObject.add(sourceItem);
            // Without mapping rules an object keeps its own name on the targets. Otherwise the
            // rules derive one target name, which is then used for every target system.
            String targetName = nameMappingRules == null ? trackedObject.getName() : nameMappingRules.getTargetTechnicalName(trackedObject);
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                TransportItem targetItem = newItem(transport, targetLandscapeItem, targetName, TransportItemStatus.NOT_IMPORTED_YET);
                // Each target item points back to the source item of the same object; newItem has
                // already given that source item its id.
                targetItem.setSourceTransportItemId(sourceItem.getId());
                itemsOfObject.add(targetItem);
            }
            // The displayed name is set on the deserialized data and then serialized back, so it
            // reaches the stored form of each item.
            itemsOfObject.forEach(item -> {
                item.getDeserializedAdditionalData().setObjectDisplayedName(trackedObject.getDisplayedName());
                item.serializeAdditionalData();
            });
            transportItems.addAll(itemsOfObject);
        }
        transport.setTransportItems(transportItems);

        // This must run before serializeAdditionalData, because it may add per-system approval
        // data to the transport's additional data.
        boolean waitsForApproval = requestApprovalIfNeeded(transport, landscape);
        transport.setStatus(waitsForApproval ? TransportStatus.WAITING_FOR_APPROVAL : TransportStatus.CREATED);
        transport.serializeAdditionalData();
        transportDao.insert(transport, request.getTicketIds());
        log.info("Transport {} of {} objects is created on landscape {}", transport.getTechnicalTransportId(), trackedObjects.size(), landscape.getName());
        // The event is published inside the transaction after the insert, so plain listeners run
        // before the commit.
        if (waitsForApproval) {
            applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));
        }
        return transport;
    }

    /**
     * Non-binary CPI landscapes are approved per target system, the first one first; other
     * landscapes as a whole by the landscape's reviewers.
     */
    private static boolean requestApprovalIfNeeded(Transport transport, Landscape landscape) {
        // On CPI only the first target system's reviewers decide. With no first target, or no
        // reviewers on it, the transport is created without approval.
        if (Platform.CPI.equals(landscape.getPlatform())) {
            LandscapeItem firstTarget = landscape.getFirstTargetLandscapeItem();
            if (firstTarget == null || firstTarget.getDeserializedAdditionalData().getReviewerEmails().isEmpty()) {
                return false;
            }
            // On a binary landscape the transport still waits for approval but gets no per-system
            // approval entry.
            if (!landscape.isBinary()) {
                LandscapeItemApprovalData approvalData = new LandscapeItemApprovalData();
                approvalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
                transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().put(firstTarget.getId(), approvalData);
            }
            return true;
        }
        // On other platforms a transport waits for approval exactly when the landscape lists
        // transport reviewers.
        return !landscape.getDeserializedAdditionalData().getTransportReviewerEmails().isEmpty();
    }

    /**
     * Each item gets a fresh random id here, so target items can refer to the source item's id
     * before anything is stored.
     */
    private static TransportItem newItem(Transport transport, LandscapeItem landscapeItem, String objectName, TransportItemStatus status) {
        TransportItem transportItem = new TransportItem();
        transportItem.setId(UUID.randomUUID().toString());
        transportItem.setTransportId(transport.getId());
        transportItem.setLandscapeItemId(landscapeItem.getId());
        transportItem.setLandscapeItem(landscapeItem);
        transportItem.setObjectName(objectName);
        transportItem.setStatus(status);
        return transportItem;
    }
}
