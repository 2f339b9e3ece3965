/*
 * Creates the follow-up development ticket on the next landscape of a composite landscape chain.
 * It finds the existing ticket through MatchingTicketSearchService and picks a source transport:
 * either the requested one, which must belong to that ticket, or the ticket's newest. It then
 * locates the landscape after the ticket's target in the composite's ordered landscape list and
 * builds a creation request copying the old ticket's external data. Creation access is checked on
 * the request's main landscape before TicketCreationService creates the ticket. The whole sequence
 * is one transaction, and its lookups pass batchMode true.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.TransportModelInitializationService;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NextTicketCreationPublicApiService {

    private final TransportDao transportDao;

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TicketCreationService ticketCreationService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportModelInitializationService transportModelInitializationService;

    @Transactional
    public Ticket createNextTicket(String ticketIdOrTechnicalTicketId,
                                   ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
                                   String nextTicketName,
                                   String transportIdOrTechnicalId,
                                   String organizationId,
                                   String currentUserTechnicalId) {
        log.debug("#createNextTicket: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}, nextTicketName={}, transportIdOrTechnicalId={}, organizationId={}, currentUserTechnicalId={}",
            ticketIdOrTechnicalTicketId,
            externalTicketIdLookupCriteria,
            nextTicketName,
            transportIdOrTechnicalId,
            organizationId,
            currentUserTechnicalId
        );

        boolean batchMode = true;

        Ticket ticket = matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId,
            externalTicketIdLookupCriteria,
            organizationId,
            batchMode
        );

        // The transport is resolved before the next landscape, so a bad or foreign transport fails
        // before the composite landscape is loaded.
        Transport transport = findSourceTransport(ticket, transportIdOrTechnicalId, organizationId, batchMode);

        String nextLandscapeId = findNextLandscapeId(
            ticket.getTargetLandscape(),
            batchMode
        );

        // Only the transport's id goes into the request; the loaded transport object is not used
        // further.
        CreateTicketRequest createTicketRequest = prepareCreateNextTicketRequest(ticket, nextLandscapeId, nextTicketName, transport.getId());

        // The access check runs after the request is built, so it sees the main landscape derived
        // for the new ticket, and it runs before creation.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKET,
            createTicketRequest.getMainLandscapeId(),
            batchMode
        );

        return ticketCreationService.createTicket(createTicketRequest, currentUserTechnicalId, organizationId);
    }

    /**
     * An explicit transport must list the found ticket among its tickets, matched by id; without
     * one, the ticket's newest transport is used and a ticket with no transports is rejected.
     */
    private Transport findSourceTransport(Ticket ticket, String transportIdOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = null;
        if (StringUtils.isNotBlank(transportIdOrTechnicalId)) {
            transport = transportDao.getTransportByIdOrTechnicalId(transportIdOrTechnicalId, organizationId, batchMode);
            if (transport == null) {
                throw new ObjectNotFoundException("Couldn't find transport by id or technical id " + transportIdOrTechnicalId);
            }

            transportModelInitializationService.initTickets(transport);
            // Tickets are compared by id only, so the transport's tickets must be initialized
            // first for this list to be filled.
            List<String> ticketIdsOfFoundTransport = transport.getTickets().stream().map(AbstractEntity::getId).toList();
            if (!ticketIdsOfFoundTransport.contains(ticket.getId())) {
                throw new IllegalArgumentException(String.format(
                    "Transport %s declared in request as a source for next ticket creation doesn't belong to the found ticket %s",
                    transport.getTechnicalTransportId(),
                    ticket.getTechnicalTicketId()
                ));
            }
        } else {
            ticketModelInitializationService.initTransports(List.of(ticket), false, organizationId);
            if (ticket.getTransports().isEmpty()) {
                throw new IllegalArgumentException(String.format(
                    "Found ticket %s doesn't have transports. Next ticket creation is not possible.",
                    ticket.getTechnicalTicketId()
                ));
            }

            // newest transport first
            ticket.getTransports().sort(Comparator.comparing(Transport::getCreationDate).reversed());
            // The sort above reorders the ticket's own transport list in place, and index 0 is
            // then the most recently created transport.
            transport = ticket.getTransports().get(0);
        }

        return transport;
    }

    /**
     * Example: a composite with landscapes A, B, C and current landscape B gives index 1 and
     * returns C's id, while current landscape C gives index 2, equal to size minus one, and is
     * rejected as last in the chain.
     */
    private String findNextLandscapeId(Landscape currentLandscape, boolean batchMode) {
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            currentLandscape.getCompositeLandscapeId(),
            currentLandscape.getOrganizationId(),
            batchMode
        );

        int indexOfCurrentLandscape = compositeLandscape.getLandscapes().indexOf(currentLandscape);
        if (indexOfCurrentLandscape == compositeLandscape.getLandscapes().size() - 1) {
            throw new IllegalArgumentException(String.format(
                "It's not possible to perform next ticket creation because landscape %s is the last in the chain",
                currentLandscape.getName()
            ));
        } else {
            return compositeLandscape.getLandscapes().get(indexOfCurrentLandscape + 1).getId();
        }
    }

    /**
     * The previous ticket id links the new ticket to the old one. The type is always DEVELOPMENT,
     * external id, link and description log are carried over, and a blank requested name falls
     * back to the old ticket's name.
     */
    private static CreateTicketRequest prepareCreateNextTicketRequest(Ticket ticket, String nextLandscapeId, String nextTicketName, String latestTransportId) {
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setPreviousTicketId(ticket.getId());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(nextLandscapeId);
        createTicketRequest.setExternalTicketId(ticket.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(ticket.getExternalTicketLink());
        createTicketRequest.setDescriptionLog(ticket.getDescriptionLog());
        createTicketRequest.setName(StringUtils.defaultIfBlank(nextTicketName, ticket.getName()));
        createTicketRequest.setTransportId(latestTransportId);
        return createTicketRequest;
    }

}
