/*
 * Takes the public ticket-search filters and turns them into a TicketSearchCriteria bound to one
 * organization. Each list narrows the search only when it holds values. The hidden flag is passed
 * through so that subclasses and internal callers can request active-transport details.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Tickets search request")
public class TicketsSearchRequestV1 {

    /**
     * Like every list below, this one is null when the body omits it, despite the documented []
     * default.
     */
    @Schema(defaultValue = "[]")
    private List<String> ticketIds;
    @Schema(defaultValue = "[]")
    private List<String> externalTicketIds;
    @Schema(defaultValue = "[]")
    private List<TicketStatus> ticketStatuses;
    @Schema(defaultValue = "[]")
    private List<TicketType> ticketTypes;
    @Schema(defaultValue = "[]")
    private List<String> releaseIds;

    /**
     * The field is hidden only from the API description, and as a primitive it is false unless a
     * setter or subclass sets it.
     */
    @Schema(hidden = true)
    private boolean initActiveTransportsInfo;

    /**
     * Empty lists become null, i.e. no condition.
     */
    public TicketSearchCriteria toTicketSearchCriteria(String organizationId) {
        // The organization id is a builder argument rather than a filter, so every criteria built
        // here is scoped to one organization. For example, ticketStatuses [] and releaseIds ["R1"]
        // produce a criteria that filters only by release R1.
        return TicketSearchCriteria.builder(organizationId)
            .ticketIds(IrtUtils.nullIfEmpty(ticketIds))
            .externalTicketIds(IrtUtils.nullIfEmpty(externalTicketIds))
            .ticketStatuses(IrtUtils.nullIfEmpty(ticketStatuses))
            .ticketTypes(IrtUtils.nullIfEmpty(ticketTypes))
            .releaseIds(IrtUtils.nullIfEmpty(releaseIds))
            .initActiveTransportsInfo(initActiveTransportsInfo)
            .build();
    }
}
