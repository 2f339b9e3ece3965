/*
 * Pairs the id of a started background process with the API path for fetching its result.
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
@Schema(description = "Response of operation that starts background process")
public class ProcessIdResponseV1 {

    @Schema(description = "Id of the background process")
    private String processId;

    @Schema(description = "Api path to fetch result of background process")
    private String resultApiPath;
}
