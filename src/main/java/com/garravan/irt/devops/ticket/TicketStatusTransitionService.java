/*
 * Moves tickets through their statuses. Each transition loads the fully initialized ticket through
 * TicketSearchService and checks the current status. It then saves the new status and, when
 * closing, deactivates the ticket's active transports. Starting transport changes only the tickets
 * and returns one CreateTransportRequest per ticket; creating the transports from those requests
 * is left to the caller. Completion needs every active transport to be imported, while canceling
 * is allowed from any status except completed or canceled.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves tickets along their stages: in development, in transport, completed, or canceled.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;

    /**
     * Tickets in development with objects move to transport; one transport request per ticket, all
     * of one group.
     */
    @Transactional
    public List<CreateTransportRequest> moveTicketToInTransportStage(StartTransportsForTicketsRequest request, String organizationId, String currentUserTechnicalId) {
        // One group id is shared by all requests built in this call, so the transports of tickets
        // started together form one group.
        String groupId = UUID.randomUUID().toString();
        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();
        // Tickets are checked and updated one at a time in the given order, so an invalid ticket
        // stops the loop after the earlier tickets in the list have already been updated.
        for (String ticketId : request.getTicketIds()) {
            Ticket ticket = getTicket(ticketId, organizationId);
            // Only a ticket in development can start; one already in transport, completed or
            // canceled is refused.
            if (ticket.getStatus() != TicketStatus.IN_DEVELOPMENT) {
                throw new ApplicationException(String.format("Ticket %s is %s: only tickets in development can be transported",
                    ticket.getTechnicalTicketId(), ticket.getStatus().getName()));
            }
            if (ticket.getCttProObjects().isEmpty()) {
                throw new ApplicationException(String.format("Ticket %s has no objects to transport", ticket.getTechnicalTicketId()));
            }
            // The status is saved here, before the transport request is built or returned.
            ticket.setStatus(TicketStatus.IN_TRANSPORT);
            ticketDao.update(ticket);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setRequestId(UUID.randomUUID().toString());
            createTransportRequest.setName(ticket.getName());
            createTransportRequest.setLandscapeId(ticket.getMainLandscapeId());
            createTransportRequest.setTicketIds(List.of(ticket.getId()));
            createTransportRequest.setGroupId(groupId);
            // Every transport request built here is of type FILE.
            createTransportRequest.setType(TransportType.FILE);
            createTransportRequest.setExternalId(ticket.getExternalTicketId());
            // The request carries the ids of the ticket's attached objects, as loaded by
            // getTicket.
            createTransportRequest.getTrackedObjectIds().addAll(ticket.getCttProObjects().stream().map(TrackedObject::getId).toList());
            createTransportRequests.add(createTransportRequest);
            log.info("Ticket {} moves to transport by {}", ticket.getTechnicalTicketId(), currentUserTechnicalId);
        }
        return createTransportRequests;
    }

    /**
     * A ticket in transport is completed once each of its active transports is imported; its
     * transports are then closed.
     */
    @Transactional
    public void moveTicketToNextStage(String ticketId, String organizationId, String currentUserName) {
        Ticket ticket = getTicket(ticketId, organizationId);
        if (ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
            throw new ApplicationException(String.format("Ticket %s is %s: only tickets in transport can be resolved",
                ticket.getTechnicalTicketId(), ticket.getStatus().getName()));
        }
        // Inactive transports are ignored. A ticket with no active transport at all passes this
        // check and is completed.
        List<Transport> notImported = ticket.getTransports().stream()
            .filter(transport -> transport.isActive() && transport.getStatus() != TransportStatus.IMPORTED)
            .toList();
        if (!notImported.isEmpty()) {
            // Only the first transport that is not yet imported is named in the message.
            throw new ApplicationException(String.format("Ticket %s can't be resolved: transport %s is not imported yet",
                ticket.getTechnicalTicketId(), notImported.get(0).getTechnicalTransportId()));
        }
        closeTicket(ticket, TicketStatus.COMPLETED, currentUserName);
    }

    @Transactional
    public void cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserTechnicalId) {
        Ticket ticket = getTicket(ticketId, organizationId);
        // Canceling works from in development and from in transport, and from any other status
        // except the two final ones.
        if (ticket.getStatus() == TicketStatus.COMPLETED || ticket.getStatus() == TicketStatus.CANCELED) {
            throw new ApplicationException(String.format("Ticket %s is already %s", ticket.getTechnicalTicketId(), ticket.getStatus().getName()));
        }
        // The log names the user as "name (technical id)"; the completion path logs only the name.
        closeTicket(ticket, TicketStatus.CANCELED, String.format("%s (%s)", currentUserName, currentUserTechnicalId));
    }

    /**
     * Sets and saves the final status, then sets active to false and saves each transport that is
     * still active. Transports that are already inactive are not written again.
     */
    private void closeTicket(Ticket ticket, TicketStatus status, String user) {
        ticket.setStatus(status);
        ticketDao.update(ticket);
        for (Transport transport : ticket.getTransports()) {
            if (transport.isActive()) {
                transport.setActive(false);
                transportDao.update(transport);
            }
        }
        log.info("Ticket {} is {} by {}", ticket.getTechnicalTicketId(), status.getName(), user);
    }

    private Ticket getTicket(String ticketId, String organizationId) {
        // The fully initialized form is needed because the transitions read the ticket's objects
        // and all of its transports, active or not.
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Ticket %s is not found", ticketId));
        }
        return ticket;
    }
}
