/*
 * Wraps the id of a started suite run in a one-field body; Lombok supplies the empty and full
 * constructors, the accessors and toString.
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
@Schema(description = "Response of ticket run on test systems")
public class RunTicketResponseV1 {

    @Schema(description = "Id of the started test suite run")
    private String testingTemplateRunId;
}
