/*
 * Extends the public search request for the ticket list, reusing its filters and adding release
 * loading to the resulting criteria.
 */
package com.garravan.irt.devops.ticket.rest.request;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;

import lombok.ToString;

/**
 * The tickets search request of the ticket list; the filter it gives also loads each ticket's
 * release.
 */
@ToString(callSuper = true)
public class TicketFilterRequest extends TicketsSearchRequestV1 {

    public TicketSearchCriteria toTicketFilter(String organizationId) {
        // The criteria is first built by the inherited conversion, which does not set releases.
        TicketSearchCriteria ticketSearchCriteria = toTicketSearchCriteria(organizationId);
        // The flag is set on the built object, so the plain public search does not load releases.
        ticketSearchCriteria.setInitReleases(true);
        return ticketSearchCriteria;
    }
}
