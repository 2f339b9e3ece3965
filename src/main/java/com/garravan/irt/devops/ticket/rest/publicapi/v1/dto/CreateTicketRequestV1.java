/*
 * Carries the id-based ticket-creation body. Unlike the by-name variant, it can also place the
 * ticket in a release. Lombok supplies the accessors and toString.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Ticket creation request. The ticket is created with development type.")
public class CreateTicketRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    @Schema(nullable = true)
    private String description;
    @Schema(description = "Id of the target landscape", requiredMode = Schema.RequiredMode.REQUIRED)
    private String landscapeId;
    /**
     * The documented [] default is not applied here, so the field stays null when the body omits
     * it.
     */
    @Schema(description = "Ids of tracked objects to attach to the ticket", defaultValue = "[]")
    private List<String> trackedObjectIds;
    @Schema(nullable = true)
    private String assigneeEmail;
    /**
     * This is the only creation body shown that can name a release; it may be null.
     */
    @Schema(nullable = true)
    private String releaseId;
    @Schema(nullable = true)
    private String externalTicketId;
    @Schema(nullable = true)
    private String externalTicketLink;
}
