/*
 * Carries a ticket-creation body that refers to the landscape and tracked objects by name instead
 * of id. Lombok generates the accessors and toString, and the Schema annotations only shape the
 * published API description.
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
@Schema(description = "Ticket creation request where the landscape and the tracked objects are given by name. The ticket is created with development type.")
public class CreateTicketRequestByNamesV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    @Schema(nullable = true)
    private String description;
    /**
     * The name is matched against a landscape elsewhere; this class does not check that the value
     * is present.
     */
    @Schema(description = "Name of the target landscape", requiredMode = Schema.RequiredMode.REQUIRED)
    private String landscapeName;
    /**
     * The documented [] default is not applied by this class, so the field stays null when the
     * body leaves it out.
     */
    @Schema(description = "Names of the objects on the landscape's source system to attach to the ticket", defaultValue = "[]")
    private List<String> trackedObjectNames;
    @Schema(nullable = true)
    private String assigneeEmail;
    @Schema(nullable = true)
    private String externalTicketId;
    @Schema(nullable = true)
    private String externalTicketLink;
}
