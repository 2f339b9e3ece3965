/*
 * Carries a request to resolve or cancel a ticket. The ticket is identified by id or technical id,
 * or by an external id narrowed by target system id and label. validate() requires one non-blank
 * identifier and a non-null operation before the request is used.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.util.Validator;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@Schema(description = "Ticket resolution/cancellation request. Either ticketIdOrTechnicalTicketId or externalTicketId must be defined.")
public class ResolveTicketRequestV1 {

    @Schema(description = "Ticket id or technical id of the ticket to resolve. If defined, then lookup by externalTicketId and other filtering parameters will not be used.", nullable = true)
    private String ticketIdOrTechnicalTicketId;

    @Schema(description = "External ticket id of the ticket to resolve. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String externalTicketId;

    @Schema(description = "Target landscape item agent system id. Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemAgentSystemId;

    @Schema(description = "Target landscape item label (system description). Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemLabel;

    /**
     * requiredMode only marks the field in the generated schema; the null check that enforces it
     * is in validate().
     */
    @Schema(description = "Resolution command", requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"RESOLVE", "CANCEL"})
    private Operation operation;

    public void validate() {
        // The operation check is chained after the identifier check and before the single throw
        // step, so both rules are registered on the same validator.
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> !StringUtils.isAllBlank(ticketIdOrTechnicalTicketId, externalTicketId),
                "Either ticketIdOrTechnicalTicketId or externalTicketId must be defined"
            )
            .requireObjectIsNotNull(operation, "Operation must be defined")
            .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * The constant names match the allowableValues strings listed on the operation field.
     */
    public enum Operation {
        RESOLVE,
        CANCEL;
    }
}
