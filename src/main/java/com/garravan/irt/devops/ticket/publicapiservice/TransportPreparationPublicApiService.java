/*
 * Starts transport creation for one ticket found by id or external-id criteria, inside one
 * transaction. The ticket is first moved into the in-transport stage, and that call's returned
 * creation requests are the input for createTransports, whose string result is returned unchanged.
 * The signature takes the technical user id before the user name, the reverse of the sibling
 * services.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportPreparationPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final CreateTransportsProcessApi createTransportsProcessApi;

    @Transactional
    public String startTransport(
        String ticketIdOrTechnicalTicketId,
        ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
        String organizationId,
        String currentUserTechnicalId,
        String currentUserName
    ) {
        log.debug(
            "#startTransport: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}, organizationId={}, currentUserTechnicalId={}, currentUserName={}",
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId, currentUserTechnicalId, currentUserName
        );

        // Fixed to false for this single-ticket lookup.
        boolean batchMode = false;

        Ticket targetTicket = this.matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId,
            externalTicketIdLookupCriteria,
            organizationId,
            batchMode
        );

        // The request carries a list of ticket ids, so the one found ticket is wrapped in an
        // immutable List.of.
        StartTransportsForTicketsRequest startTransportsForTicketsRequest = new StartTransportsForTicketsRequest();
        startTransportsForTicketsRequest.setTicketIds(List.of(targetTicket.getId()));

        // Must run before creation because the requests it returns are exactly what
        // createTransports consumes.
        List<CreateTransportRequest> createTransportRequests = this.ticketStatusTransitionService.moveTicketToInTransportStage(
            startTransportsForTicketsRequest,
            organizationId,
            currentUserTechnicalId
        );

        return this.createTransportsProcessApi.createTransports(
            createTransportRequests,
            organizationId,
            currentUserName,
            currentUserTechnicalId
        );
    }
}
