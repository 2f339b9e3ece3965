/*
 * Carries the input for starting a transport from a ticket in the development stage. The ticket is
 * found either by id or technical id, or by external id narrowed with target system id and label.
 * The identifier rule in validate() matches the other ticket requests, and the method must be
 * called explicitly.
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
@Schema(description = "Start transport request. Either ticketIdOrTechnicalTicketId or externalTicketId must be defined.")
public class StartTransportRequestV1 {

    @Schema(description = "Ticket id or technical id of the ticket in development stage. If defined, then lookup by externalTicketId and other filtering parameters will not be used.", nullable = true)
    private String ticketIdOrTechnicalTicketId;

    @Schema(description = "External ticket id of the ticket in development stage. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String externalTicketId;

    @Schema(description = "Target landscape item agent system id. Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemAgentSystemId;

    @Schema(description = "Target landscape item label (system description). Use it for more specific lookup of the source ticket. Has effect only when ticketIdOrTechnicalTicketId is not defined.", nullable = true)
    private String targetLandscapeItemLabel;

    public void validate() {
        // Passes when at least one identifier has non-whitespace text. For example,
        // ticketIdOrTechnicalTicketId null with externalTicketId "ABC-1" passes, while two empty
        // strings fail.
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> !StringUtils.isAllBlank(ticketIdOrTechnicalTicketId, externalTicketId),
                "Either ticketIdOrTechnicalTicketId or externalTicketId must be defined"
            )
            .throwIfAtLeastOneErrorRegistered();
    }
}
