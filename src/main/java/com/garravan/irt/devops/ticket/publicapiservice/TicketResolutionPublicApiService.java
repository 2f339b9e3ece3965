/*
 * Finds one ticket from an id or from external-id criteria and applies the requested transition to
 * it inside one transaction. RESOLVE moves the ticket to its next stage, CANCEL cancels it, and
 * any other TicketTransition value throws IllegalArgumentException after the lookup has already
 * run.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketResolutionPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final TicketStatusTransitionService ticketStatusTransitionService;

    @Transactional
    public void resolveTicket(
        String ticketIdOrTechnicalTicketId,
        ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
        TicketTransition ticketTransition,
        String organizationId,
        String currentUserName,
        String currentUserTechnicalId
    ) {
        log.debug(
            "#resolveTicket: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}," +
                "ticketTransition={}, organizationId={}, currentUserName={}, currentUserTechnicalId={}",
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, ticketTransition, organizationId, currentUserName,
            currentUserTechnicalId
        );

        // Fixed to false for this single-ticket lookup.
        boolean batchMode = false;

        Ticket targetTicket = this.matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId,
            externalTicketIdLookupCriteria,
            organizationId,
            batchMode
        );

        // A null ticketTransition throws NullPointerException at this switch; only the cancel path
        // also receives the caller's technical id.
        switch (ticketTransition) {
            case RESOLVE: {
                ticketStatusTransitionService.moveTicketToNextStage(targetTicket.getId(), organizationId, currentUserName);
                break;
            }

            case CANCEL: {
                ticketStatusTransitionService.cancelTicket(targetTicket.getId(), organizationId, currentUserName, currentUserTechnicalId);
                break;
            }

            // Reached by any enum constant other than RESOLVE and CANCEL.
            default:
                throw new IllegalArgumentException("Not supported ticket transition: " + ticketTransition);
        }
    }
}
