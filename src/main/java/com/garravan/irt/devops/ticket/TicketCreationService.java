/*
 * Creates development tickets. The two public-API entry points turn their DTOs into a
 * CreateTicketRequest and all end in the transactional createTicket. That method resolves the
 * ticket's landscape, gathers object ids from the request and, when a transport is given, from
 * what that transport imported into its last system. It then verifies that every object exists and
 * lies on the source system, that is the agent of the landscape's first item. Only then does it
 * insert the ticket with its object links and return it re-read through TicketSearchService.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates tickets in development with the objects of their landscape's source system; a next
 * ticket takes the objects its previous ticket's transport imported.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketCreationService {

    private final TicketDao ticketDao;
    private final LandscapeDao landscapeDao;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketSearchService ticketSearchService;

    /**
     * The V1 request is mapped field by field into a CreateTicketRequest and then takes the same
     * path as an internal request.
     */
    public Ticket createTicket(CreateTicketRequestV1 request, String currentUserTechnicalId, String organizationId) {
        return createTicket(TicketStructMapperV1.INSTANCE.createTicketRequestV1ToCreateTicketRequest(request), currentUserTechnicalId, organizationId);
    }

    /**
     * The landscape and the objects of its source system are found by their names.
     */
    public Ticket createTicket(CreateTicketRequestByNamesV1 request, String currentUserTechnicalId, String organizationId) {
        // When several landscapes match the name, the first one in the result is used.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).name(request.getLandscapeName()).build(), false);
        if (landscapes.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Landscape %s is not found", request.getLandscapeName()));
        }
        Landscape landscape = landscapes.get(0);
        // A null or empty list of names means no objects: no search runs and the missing-name
        // check passes.
        List<String> names = CollectionUtils.isEmpty(request.getTrackedObjectNames()) ? List.of() : request.getTrackedObjectNames();
        // Only the latest, not deleted objects on the agent of the landscape's first item are
        // searched, so a name present only on another system counts as missing.
        List<TrackedObject> trackedObjects = names.isEmpty() ? List.of() : trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(landscape.getLandscapeItems().get(0).getAgentId())
                .objectNames(names)
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            false
        );
        // Each found object removes one occurrence of its name. With names [A, B, C] and found
        // objects A and C, the list ends as [B] and the request fails, naming B and the landscape.
        List<String> missingNames = new ArrayList<>(names);
        trackedObjects.forEach(trackedObject -> missingNames.remove(trackedObject.getName()));
        if (!missingNames.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Objects %s are not found on the source system of landscape %s",
                String.join(", ", missingNames), landscape.getName()));
        }
        // The ticket type is fixed to development here, and the found objects' ids are passed as
        // the ticket's objects.
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setName(request.getName());
        createTicketRequest.setDescriptionLog(request.getDescription());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(landscape.getId());
        createTicketRequest.setAssigneeEmail(request.getAssigneeEmail());
        createTicketRequest.setExternalTicketId(request.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(request.getExternalTicketLink());
        createTicketRequest.setCttProObjectIds(trackedObjects.stream().map(TrackedObject::getId).toList());
        return createTicket(createTicketRequest, currentUserTechnicalId, organizationId);
    }

    @Transactional
    public Ticket createTicket(CreateTicketRequest request, String currentUserTechnicalId, String organizationId) {
        // A null, empty or whitespace-only name is rejected before any lookup.
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("The ticket needs a name");
        }
        if (request.getTicketType() == null) {
            request.setTicketType(TicketType.DEVELOPMENT);
        }
        // The landscape is looked up within the caller's organization only. A null id and an id
        // that is not found both end in the not-found exception below.
        Landscape landscape = request.getMainLandscapeId() == null ? null : landscapeDao.getByIdAndOrganizationId(request.getMainLandscapeId(), organizationId, false);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Landscape %s is not found", request.getMainLandscapeId()));
        }
        // The copy leaves the request's own list untouched when transport objects are added, and
        // emptyIfNull treats a missing list as empty.
        List<String> trackedObjectIds = new ArrayList<>(CollectionUtils.emptyIfNull(request.getCttProObjectIds()));
        if (StringUtils.isNotBlank(request.getTransportId())) {
            trackedObjectIds.addAll(importedObjectIdsOfTransport(request.getTransportId(), organizationId));
        }
        // The source system is the agent of the landscape's first item; every object must be on
        // it.
        String sourceAgentId = landscape.getLandscapeItems().get(0).getAgentId();
        List<TrackedObject> trackedObjects = new ArrayList<>();
        if (!trackedObjectIds.isEmpty()) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setTrackedObjectIds(trackedObjectIds);
            trackedObjects.addAll(trackedObjectDao.searchByCriteria(criteria, false));
        }
        // Ids are compared after removing duplicates, because an id can come from both the request
        // and the transport. With ids [a, b, a] two objects are expected, so a search that returns
        // only one fails here.
        if (trackedObjects.size() < trackedObjectIds.stream().distinct().count()) {
            throw new ObjectNotFoundException("Some of the ticket's objects are not found");
        }
        for (TrackedObject trackedObject : trackedObjects) {
            if (!sourceAgentId.equals(trackedObject.getAgentId())) {
                throw new ApplicationException(String.format("Object %s is not on the source system of landscape %s", trackedObject.getName(), landscape.getName()));
            }
        }

        Ticket ticket = new Ticket();
        ticket.setId(UUID.randomUUID().toString());
        // The technical id continues the organization's numbering: with a highest number of 41 the
        // new ticket is "T-42".
        ticket.setTechnicalTicketId("T-" + (ticketDao.selectMaxTechnicalTicketNumber(organizationId) + 1));
        ticket.setName(request.getName());
        ticket.setDescriptionLog(request.getDescriptionLog());
        ticket.setTicketType(request.getTicketType());
        ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
        ticket.setOrganizationId(organizationId);
        ticket.setCreationDate(new Date());
        ticket.setCreatedBy(currentUserTechnicalId);
        ticket.setAssigneeEmail(request.getAssigneeEmail());
        ticket.setExternalTicketId(request.getExternalTicketId());
        ticket.setExternalTicketLink(request.getExternalTicketLink());
        ticket.setReleaseId(request.getReleaseId());
        ticket.setTargetLandscapeId(request.getTargetLandscapeId());
        ticket.setMigrationLandscapeId(request.getMigrationLandscapeId());
        // The group ids of the objects go into the additional data, which is serialized before the
        // insert so that they are stored with the ticket.
        trackedObjects.forEach(trackedObject -> ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().add(trackedObject.getGroupId()));
        ticket.serializeAdditionalData();
        // Each object is linked once, even when its id was given twice.
        ticketDao.insert(ticket, trackedObjects.stream().map(TrackedObject::getId).distinct().toList());
        log.info("Ticket {} is created by {} with {} objects", ticket.getTechnicalTicketId(), currentUserTechnicalId, trackedObjects.size());
        // The ticket is read back with its landscape, transports, objects and other references, so
        // the caller gets the same shape as a search returns.
        return ticketSearchService.getFullyInitializedTicketById(ticket.getId(), organizationId, false, false);
    }

    /**
     * The objects the transport imported into the last system of its landscape.
     */
    private List<String> importedObjectIdsOfTransport(String transportId, String organizationId) {
        // The transport must belong to the caller's organization.
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, false);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Transport %s is not found", transportId));
        }
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        // The last item of the transport's landscape is taken as the final system. Only items
        // imported there that carry an object id count: an item imported into an earlier system,
        // or one still pending in the last system, is left out.
        String lastLandscapeItemId = landscapeItems.get(landscapeItems.size() - 1).getId();
        return transport.getTransportItems().stream()
            .filter(item -> lastLandscapeItemId.equals(item.getLandscapeItemId()) && item.getStatus() == TransportItemStatus.IMPORTED && item.getTrackedObjectId() != null)
            .map(item -> item.getTrackedObjectId())
            .toList();
    }
}
