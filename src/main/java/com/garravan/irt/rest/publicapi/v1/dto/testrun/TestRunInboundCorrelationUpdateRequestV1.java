package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.util.Validator;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request object for updating inbound correlations on baseline test case run results.
 * If {@code startPollingAfterCorrelation} is true, message polling will be triggered immediately
 * after the correlation is applied and the response will contain a {@code pollingRequestId}.
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Schema(
        description = "Request to update inbound correlations on baseline test case run results. " +
                "If 'startPollingAfterCorrelation' is true, message polling will be triggered automatically."
)
public class TestRunInboundCorrelationUpdateRequestV1 {

    @Schema(description = "Unique identifier of the test run")
    private String testRunId;

    @Schema(description = "Mapping of correlation IDs to new IDs", defaultValue = "{}")
    private Map<String, String> oldCorrelationIdToNew;

    /**
     * The field is a primitive boolean, so it can never be null.
     */
    @Schema(description = "Whether to start polling immediately after correlation", defaultValue = "true")
    private boolean startPollingAfterCorrelation = true;

    /**
     * Call this before using the request. Every check is registered first, and the errors are
     * raised only at the end, as IllegalArgumentException.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true);
        validator.requireStringIsNotBlank(this.testRunId, "TestRunId must not be blank");
        validator.requireMapIsNotEmpty(this.oldCorrelationIdToNew, "OldCorrelationIdToNew must not be empty");
        // This call must stay last. Any check registered after it would never be reported.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
