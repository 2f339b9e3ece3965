/*
 * Wraps the single message returned after a ticket is resolved or cancelled; the Lombok
 * constructors allow building it empty or directly from the message.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Response of ticket resolution/cancellation")
public class ResolveTicketResponseV1 {

    @Schema(description = "Response message")
    private String message;
}
