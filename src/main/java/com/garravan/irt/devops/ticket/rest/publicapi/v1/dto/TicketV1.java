/*
 * Carries the public view of a ticket. Type and status are plain strings, and readiness for import
 * is expressed through the last two fields.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Ticket")
public class TicketV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String technicalTicketId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    private String description;
    /**
     * This is a String rather than an enum, so the allowed values are only documented here and are
     * not enforced by the type.
     */
    @Schema(allowableValues = {"DEVELOPMENT", "MIGRATION"})
    private String ticketType;
    /**
     * Like ticketType, the allowed statuses are only documented and not checked by this class.
     */
    @Schema(allowableValues = {"IN_DEVELOPMENT", "IN_TRANSPORT", "COMPLETED", "CANCELED"})
    private String status;
    private String externalTicketId;
    private String externalTicketLink;
    private String testingTemplateId;
    private String releaseId;
    private String assigneeEmail;
    /**
     * Uses java.util.Date, so the value is a point in time without a zone of its own.
     */
    private Date creationDate;
    private String createdBy;
    @Schema(description = "Systems the ticket's active transports can be imported to next")
    private Set<String> targetSystemsToApplyImport;
    @Schema(description = "Every active transport of the ticket can be imported")
    private boolean readyForImport;
}
