/*
 * Finds one ticket from an id or from external-id criteria, checks import access for it, loads its
 * active transports, and starts an import process for its single active transport, returning the
 * registered process id. The order matters: the access check needs the found ticket's id, and both
 * initialization calls must run before the checks below read ticket.getTransports(). Unlike the
 * two sibling services, this method is not marked @Transactional.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.common.util.Validator.argsValidator;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.IMPORT_TRANSPORT;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketImportPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final LandscapeAccessValidator landscapeAccessValidator;

    public String findAndImportTransports(
        String ticketIdOrTechnicalTicketId,
        ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
        String organizationId,
        String currentUserName,
        String currentUserTechnicalId
    ) {
        log.debug(
            "findAndImportTransports: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}," +
                "organizationId={}, currentUserName={}, currentUserTechnicalId={}",
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId, currentUserName, currentUserTechnicalId
        );

        // Fixed to false for this single-ticket lookup and passed through unchanged.
        boolean batchMode = false;

        Ticket ticket = this.matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId,
            externalTicketIdLookupCriteria,
            organizationId,
            batchMode
        );

        // Runs before any transport data is loaded for the ticket, using the id of the ticket
        // found above.
        landscapeAccessValidator.validateByTicketId(IMPORT_TRANSPORT, ticket.getId());

        // initActiveTransports takes a list, so the single ticket is wrapped with List.of before
        // the per-ticket info is initialized.
        ticketModelInitializationService.initActiveTransports(List.of(ticket), organizationId);
        ticketModelInitializationService.initActiveTransportsInfo(ticket);

        // Builds the label used in error messages: the technical id, followed by the external id
        // in parentheses when that is not blank, e.g. "T-100 (EXT-7)", or just "T-100" when the
        // external id is blank.
        String ticketTitleForMsg = String.format(
            "%s%s",
            ticket.getTechnicalTicketId(),
            isNotBlank(ticket.getExternalTicketId()) ?
                String.format(" (%s)", ticket.getExternalTicketId())
                : ""
        );

        // Both conditions are registered under one prefix naming the ticket before the final call
        // runs; the size message is formatted eagerly, so getTransports() is dereferenced here
        // even if the readiness condition fails.
        argsValidator(String.format("Found ticket %s doesn't match criteria: ", ticketTitleForMsg))
            .requireConditionIsMet(ticket::isReadyForImport, "Ticket is not ready for import")
            .requireConditionIsMet(
                () -> ticket.getTransports().size() == 1,
                format("Ticket has %d active transports but 1 was expected", ticket.getTransports().size())
            )
            .throwIfAtLeastOneErrorRegistered();

        // get(0) relies on the exactly-one-transport condition above; only the registered process
        // id of the import result is returned.
        return this.startTransportProcessApi.importTransport(
            ImportRequest.create(
                ticket.getTransports().get(0).getId(),
                false,
                currentUserName,
                currentUserTechnicalId,
                organizationId,
                false
            )
        ).getRegisteredTransportProcessId();
    }
}
