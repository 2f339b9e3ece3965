package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Response for updating inbound correlations on baseline test case run results.
 * Returns the id of the polling request when {@code startPollingAfterCorrelation} was true,
 * otherwise returns null.
 *
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@Schema(
        description = "Response for updating inbound correlations on baseline test case run results. " +
                "Returns pollingRequestId if polling started."
)
public class TestRunResultsInboundCorrelationUpdateResponseV1 {

    /**
     * This is set only through the all-args constructor. It is null when polling was not
     * requested, as the class documentation states.
     */
    @Schema(
            description = "Identifier of the polling request created when " +
                    "startPollingAfterCorrelation is true; null otherwise.",
            example = "0c5b1a6e-7a3f-45f7-a9b9-5e3c2d8b1f42",
            nullable = true
    )
    private String pollingRequestId;
}
