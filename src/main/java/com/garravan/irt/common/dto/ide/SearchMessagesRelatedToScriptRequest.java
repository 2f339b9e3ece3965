/*
 * Request holder pairing the technical name of an integration flow with the model step id that
 * locates the script inside it.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Recorded CPI messages captured at the step of an integration flow where a script runs.
 */
@Getter
@Setter
@ToString
public class SearchMessagesRelatedToScriptRequest {

    private String iflowTechnicalName;
    private String modelStepId;
}
