/*
 * Reports a background start-transport process through two fields: its stage, which reuses the
 * StartTransportsResult.Stage enum, and the ids of the created transports.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Start transport process result")
public class StartTransportProcessResultV1 {

    @Schema(
        description = "Stage of the background process",
        allowableValues = {"START_TRANSPORT_IN_PROGRESS", "STARTED_SUCCESSFULLY", "FAILED"}
    )
    private StartTransportsResult.Stage stage;

    /**
     * The field has no initializer, so it is null until it is set.
     */
    @Schema(description = "Created transport ids")
    private List<String> createdTransportIds;
}
