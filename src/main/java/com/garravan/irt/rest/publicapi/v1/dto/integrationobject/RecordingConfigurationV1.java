/*
 * Public API request shape of a recording configuration, turned into the internal one by
 * RecordingConfigurationStructMapperV1Impl. Fields marked nullable may be left out.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Recording configuration of a recording request")
public class RecordingConfigurationV1 {

    /**
     * Ignored by RecordingConfigurationStructMapperV1Impl, which copies every other field.
     */
    @Schema(description = "Count of messages to record")
    private int messageCount;
    @Schema(description = "Expression extracting the message value, optionally prefixed by INBOUND: or OUTBOUND:", nullable = true)
    private String messageExpression;
    @Schema(description = "Expression extracting the partner value, optionally prefixed by INBOUND: or OUTBOUND:", nullable = true)
    private String partnerExpression;
    @Schema(nullable = true)
    private String orderExpressions;
    private boolean record3rdStageMessage;
    private boolean recordBiCaptionForInboundMessagesForcibly;
    /**
     * When null, the mapper keeps the internal configuration's default strategy.
     */
    @Schema(nullable = true)
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    @Schema(nullable = true)
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
}
