/*
 * Carries the input for creating a follow-up ticket from an existing one. The source ticket is
 * found either by its id or technical id, or by an external id narrowed with target system and
 * status filters. Optional fields override the name of the new ticket and the transport to copy
 * from. Lombok generates the accessors and toString, and validate() is the only check in the
 * class: it requires that at least one of the two identifiers holds text.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.util.Validator;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@Schema(description = "Next ticket creation request. Either ticketIdOrTechnicalTicketId or externalTicketId must be defined.")
public class CreateNextTicketRequestV1 {

    @Schema(description = "Ticket id or technical id of the imported ticket that is a source for the next ticket creation. If defined, then lookup by externalTicketId and other filtering parameters will not be used.", nullable = true)
    private String ticketIdOrTechnicalTicketId;

    @Schema(description = "External ticket id of the imported ticket that is a source for the next ticket creation. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String externalTicketId;

    @Schema(description = "Target landscape item agent system id. Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemAgentSystemId;

    @Schema(description = "Target landscape item label (system description). Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemLabel;

    /**
     * The field has no initializer, so it stays null rather than an empty list when it is never
     * set; the defaultValue appears only in the generated schema.
     */
    @Schema(description = "Ticket statuses. Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.",
            allowableValues = {"IN_DEVELOPMENT", "IN_TRANSPORT", "COMPLETED", "CANCELED"},
            defaultValue = "[]")
    private List<TicketStatus> ticketStatuses;

    @Schema(description = "Name of the next ticket. If not defined, the name of the source ticket will be used.", nullable = true)
    private String nextTicketName;

    /**
     * When blank, the source is the latest transport of the found ticket, as the schema text
     * states; nothing in this class resolves it.
     */
    @Schema(description = "Id of technical id of transport that should be taken as a source for next ticket creation. If not defined, the latest transport of the found source ticket will be used.", nullable = true)
    private String transportIdOrTechnicalId;

    public void validate() {
        // StringUtils.isAllBlank treats null, empty and whitespace-only strings as blank. So the
        // request fails when ticketIdOrTechnicalTicketId is "  " and externalTicketId is null, and
        // passes if either holds text. Setting both also passes, because the precedence described
        // in the schema is not enforced here.
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> !StringUtils.isAllBlank(ticketIdOrTechnicalTicketId, externalTicketId),
                "Either ticketIdOrTechnicalTicketId or externalTicketId must be defined"
            )
            .throwIfAtLeastOneErrorRegistered();
    }
}
