/*
 * Holds the conditions for searching the tickets of one organization, together with flags that ask
 * for extra data about the tickets found. It is made either by the one-argument constructor plus
 * setters, or by builder(organizationId), which always sets the organization. toBuilder() copies
 * an instance into a new builder, for example to turn on one more flag while keeping the lists.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Null lists mean no condition. The init flags tell the search which extra data to load for the
 * found tickets.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TicketSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ticketIds;
    private List<String> externalTicketIds;
    private List<TicketStatus> ticketStatuses;
    private List<TicketType> ticketTypes;
    private List<String> releaseIds;

    /**
     * These are primitive flags, so a criteria made by the one-argument constructor, or by a
     * builder that never sets them, starts with all four false.
     */
    private boolean initActiveTransportsInfo;
    private boolean initReleases;
    private boolean initTags;
    private boolean initLastTestingTemplateRun;

    public TicketSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(organizationId), so every built instance has its organization.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TicketSearchCriteria(
        String organizationId,
        List<String> ticketIds,
        List<String> externalTicketIds,
        List<TicketStatus> ticketStatuses,
        List<TicketType> ticketTypes,
        List<String> releaseIds,
        boolean initActiveTransportsInfo,
        boolean initReleases,
        boolean initTags,
        boolean initLastTestingTemplateRun
    ) {
        super(organizationId);
        this.ticketIds = ticketIds;
        this.externalTicketIds = externalTicketIds;
        this.ticketStatuses = ticketStatuses;
        this.ticketTypes = ticketTypes;
        this.releaseIds = releaseIds;
        this.initActiveTransportsInfo = initActiveTransportsInfo;
        this.initReleases = initReleases;
        this.initTags = initTags;
        this.initLastTestingTemplateRun = initLastTestingTemplateRun;
    }

    /**
     * Presets the organization on the Lombok builder; list fields that are never set stay null on
     * the built instance, and flags that are never set stay false.
     */
    public static TicketSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
