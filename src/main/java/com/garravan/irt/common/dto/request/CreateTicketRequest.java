/*
 * Request holder for a new ticket, with one derived getter. @JsonIgnore keeps getMainLandscapeId
 * from being written to JSON as an extra property, so it never clashes with the stored landscape
 * fields.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Data of a ticket to create. previousTicketId and transportId are set when the ticket follows an
 * earlier ticket and takes over the objects of that ticket's transport.
 */
@Getter
@Setter
@ToString
public class CreateTicketRequest {

    private String name;
    private String descriptionLog;
    private TicketType ticketType;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String assigneeEmail;
    private String releaseId;
    private String externalTicketId;
    private String externalTicketLink;
    private List<String> cttProObjectIds;
    private String previousTicketId;
    private String transportId;

    /**
     * The landscape the new ticket works on: the target landscape for DEVELOPMENT, the migration
     * landscape for MIGRATION, else null.
     */
    @JsonIgnore
    public String getMainLandscapeId() {
        // The constant comes first, so a null ticketType gives false instead of throwing, and the
        // method falls through to return null.
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            return targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            return migrationLandscapeId;
        }
        return null;
    }
}
