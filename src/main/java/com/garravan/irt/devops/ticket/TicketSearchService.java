/*
 * Reads tickets and fills in what they refer to through TicketModelInitializationService. A single
 * ticket by id is loaded with everything, including its attached objects. A criteria search loads
 * only what the criteria flags ask for. A transport-based lookup finds ticket ids through
 * transport links, then reuses the criteria search and adds the transports. The other ticket
 * services use getFullyInitializedTicketById to get a ticket they can check and change.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads tickets; on request with their landscape, objects, transports, release, tags and last test
 * suite run.
 */
@Service
@RequiredArgsConstructor
public class TicketSearchService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * The ticket by id or technical id with all it refers to; null when there is none. Test cases
     * are not loaded here: the list stays empty.
     */
    public Ticket getFullyInitializedTicketById(String ticketIdOrTechnicalTicketId, String organizationId, boolean initActiveTransportsOnly, boolean batchMode) {
        // Either the generated id or the technical id such as "T-42" finds the ticket, within the
        // organization.
        Ticket ticket = ticketDao.getByIdOrTechnicalId(ticketIdOrTechnicalTicketId, organizationId, batchMode);
        if (ticket == null) {
            return null;
        }
        // The initialization methods work on lists, so the ticket is wrapped in a one-element list
        // and filled in place.
        List<Ticket> tickets = List.of(ticket);
        ticketModelInitializationService.initTargetLandscape(tickets, organizationId, batchMode);
        // The flag decides whether all transports or only the active ones are loaded onto the
        // ticket.
        ticketModelInitializationService.initTransports(tickets, initActiveTransportsOnly, organizationId);
        ticketModelInitializationService.initActiveTransportsInfo(ticket);
        ticketModelInitializationService.initReleases(tickets, organizationId, batchMode);
        ticketModelInitializationService.initTags(tickets, organizationId, batchMode);
        ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        // Only links marked as attached count as the ticket's objects; detached links are skipped.
        List<String> trackedObjectIds = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticket.getId(), batchMode).stream()
            .filter(TicketToTrackedObjectLink::isAttached)
            .map(TicketToTrackedObjectLink::getTrackedObjectId)
            .toList();
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setTrackedObjectIds(trackedObjectIds);
        // With no attached objects the list is empty and no object search runs.
        ticket.setCttProObjects(trackedObjectIds.isEmpty() ? new ArrayList<>() : trackedObjectDao.searchByCriteria(criteria, batchMode));
        ticket.setTestCases(new ArrayList<>());
        return ticket;
    }

    /**
     * In creation order, with what the criteria ask to be initialized.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria criteria, boolean batchMode) {
        // Ids are searched first and each ticket is then loaded by id within the criteria's
        // organization. Ids that load nothing are dropped, so the result can be shorter than the
        // id list.
        List<Ticket> tickets = ticketDao.searchIdsByCriteria(criteria, batchMode).stream()
            .map(id -> ticketDao.getByIdAndOrganizationId(id, criteria.getOrganizationId(), batchMode))
            .filter(Objects::nonNull)
            .toList();
        // Active transport info is filled only together with the target landscape, which is
        // initialized first.
        if (criteria.isInitActiveTransportsInfo()) {
            ticketModelInitializationService.initTargetLandscape(tickets, criteria.getOrganizationId(), batchMode);
            ticketModelInitializationService.initActiveTransportsInfo(tickets, criteria.getOrganizationId());
        }
        if (criteria.isInitReleases()) {
            ticketModelInitializationService.initReleases(tickets, criteria.getOrganizationId(), batchMode);
        }
        if (criteria.isInitTags()) {
            ticketModelInitializationService.initTags(tickets, criteria.getOrganizationId(), batchMode);
        }
        if (criteria.isInitLastTestingTemplateRun()) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }
        // toList gives an unmodifiable list, so a mutable copy is returned to callers.
        return new ArrayList<>(tickets);
    }

    /**
     * The tickets of the given transports, each once, with their transports.
     */
    public List<Ticket> getTicketsByTransports(List<Transport> transports, String organizationId, boolean batchMode) {
        // A ticket linked to several of the given transports appears once, for example links T1 to
        // A and T2 to A give the id list [A].
        List<String> ticketIds = transportDao.selectTransportToTicketLinksByTransportIds(transports.stream().map(Transport::getId).toList()).stream()
            .map(TransportToTicketLink::getTicketId)
            .distinct()
            .toList();
        // With no linked tickets the criteria search is skipped and an empty mutable list is
        // returned.
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Ticket> tickets = searchByCriteria(TicketSearchCriteria.builder(organizationId).ticketIds(ticketIds).build(), batchMode);
        // All transports of each ticket are loaded, not only the active ones.
        ticketModelInitializationService.initTransports(tickets, false, organizationId);
        return tickets;
    }
}
