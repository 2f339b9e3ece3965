/*
 * Lookup criteria for finding a ticket by external id, target landscape item agent system and
 * label, and statuses.
 */
package com.garravan.irt.devops.ticket.publicapiservice.dto;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.List;

public record ExternalTicketIdLookupCriteria(
    String externalTicketId,
    String targetLandscapeItemAgentSystemId,
    String targetLandscapeItemLabel,
    List<TicketStatus> ticketStatuses
) {

}
