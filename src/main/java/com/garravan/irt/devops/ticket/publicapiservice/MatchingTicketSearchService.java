/*
 * Finds one ticket for the public API and checks that it can be used. A non-blank ticket id is
 * used directly, and any external id only cross-checks it. Otherwise the search goes by external
 * id with optional status filters, narrows the results by target agent system id and landscape
 * item label, and picks the newest by creation date. Both paths end in the same checks that the
 * ticket is a development ticket on a composite landscape. Failed lookups raise
 * ObjectNotFoundException, and giving neither id raises ApplicationException.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class MatchingTicketSearchService {

    private final TicketSearchService ticketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * The ticket id takes precedence: when both ids are given, the external id is never searched
     * by, only compared.
     */
    public Ticket findLatestMatchingTicket(String ticketIdOrTechnicalTicketId, ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria, String organizationId, boolean batchMode) {
        String externalTicketId = externalTicketIdLookupCriteria.externalTicketId();
        String targetLandscapeItemAgentSystemId = externalTicketIdLookupCriteria.targetLandscapeItemAgentSystemId();
        String targetLandscapeItemLabel = externalTicketIdLookupCriteria.targetLandscapeItemLabel();
        List<TicketStatus> ticketStatuses = externalTicketIdLookupCriteria.ticketStatuses();

        Ticket ticket;
        if (StringUtils.isNotBlank(ticketIdOrTechnicalTicketId)) {
            ticket = ticketSearchService.getFullyInitializedTicketById(ticketIdOrTechnicalTicketId, organizationId, false, batchMode);
            if (ticket == null) {
                throw new ObjectNotFoundException(String.format("Ticket with id '%s' not found", ticketIdOrTechnicalTicketId));
            }
            // A blank external id skips this check. Example: id lookup finds a ticket whose
            // external id is B while the request says A, so the not-found message names both the
            // id and A.
            if (StringUtils.isNotBlank(externalTicketId) && !externalTicketId.equals(ticket.getExternalTicketId())) {
                throw new ObjectNotFoundException(String.format("Ticket with id '%s' and external id '%s' not found", ticketIdOrTechnicalTicketId, externalTicketId));
            }
        } else if (StringUtils.isNotBlank(externalTicketId)) {
            List<Ticket> foundTickets = ticketSearchService.searchByCriteria(
                TicketSearchCriteria
                    .builder(organizationId)
                    .externalTicketIds(Collections.singletonList(externalTicketId))
                    .ticketStatuses(CollectionUtils.isNotEmpty(ticketStatuses) ? ticketStatuses : null)
                    .build(),
                batchMode
            );

            // The filter below reads each found ticket's target landscape, so target landscapes
            // are loaded for all found tickets before filtering.
            ticketModelInitializationService.initTargetLandscape(foundTickets, organizationId, batchMode);
            // A blank agent system id or label matches every ticket. Among the tickets that
            // remain, the latest creation date wins, and an empty result throws with a message
            // listing only the criteria that were given.
            ticket = foundTickets
                .stream()
                .filter(foundTicket ->
                    (StringUtils.isBlank(targetLandscapeItemAgentSystemId) || foundTicket.getTargetLandscape().getFirstTargetAgentSystemId().equals(targetLandscapeItemAgentSystemId))
                        && (StringUtils.isBlank(targetLandscapeItemLabel) || foundTicket.getTargetLandscape().getFirstTargetLandscapeItem().getSystemDescription().equals(targetLandscapeItemLabel))
                ).max(Comparator.comparing(Ticket::getCreationDate))
                .orElseThrow(() ->
                    new ObjectNotFoundException(
                        buildTicketNotFoundByCriteriaErrorMessage(
                            externalTicketId,
                            targetLandscapeItemAgentSystemId,
                            targetLandscapeItemLabel
                        )
                    )
                );
        } else {
            throw new ApplicationException("Ticket id or external ticket id must be not blank or both of them");
        }

        // Runs for tickets from either path, so a ticket found by id is held to the same type and
        // composite-landscape requirements.
        Validator.argsValidator()
            .requireConditionIsMet(
                () -> ticket.getTicketType() == TicketType.DEVELOPMENT,
                "Only DEVELOPMENT ticket type is supported"
            )
            .requireConditionIsMet(
                () -> ticket.getTargetLandscape().getCompositeLandscapeId() != null,
                "Only composite landscapes are supported, but current ticket is created for non-composite landscape"
            )
            .throwIfAtLeastOneErrorRegistered();

        return ticket;
    }

    /**
     * Example: external id X, blank agent system id and label L give "Ticket with external id 'X'
     * and target landscape item label 'L' wasn't found", because each optional clause brings its
     * own trailing space.
     */
    private String buildTicketNotFoundByCriteriaErrorMessage(String externalTicketId, String targetLandscapeItemAgentSystemId, String targetLandscapeItemLabel) {
        return String.format(
            "Ticket with external id '%s' %s%swasn't found",
            externalTicketId,
            StringUtils.isNotBlank(targetLandscapeItemAgentSystemId) ? String.format("and target landscape item agent system id '%s' ", targetLandscapeItemAgentSystemId) : "",
            StringUtils.isNotBlank(targetLandscapeItemLabel) ? String.format("and target landscape item label '%s' ", targetLandscapeItemLabel) : ""
        );
    }

}
