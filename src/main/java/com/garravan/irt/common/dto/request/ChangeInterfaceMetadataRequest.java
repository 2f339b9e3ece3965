/*
 * Request holder naming two test run results by id. The apply-to-all flag is a primitive boolean,
 * so a body that leaves it out defaults to false and affects only the one result.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Maps an unexpected test run result onto a manually chosen one: the interface metadata of the
 * manually mapped result is applied to the unexpected one, and to all similar messages if asked.
 */
@Getter
@Setter
@ToString
public class ChangeInterfaceMetadataRequest {

    private String manuallyMappedTestRunResultId;
    private String unexpectedTestRunResultId;
    private boolean applyChangesToAllSimilarMessages;
}
