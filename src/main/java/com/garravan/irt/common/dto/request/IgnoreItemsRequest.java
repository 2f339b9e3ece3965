/*
 * Request holder with two lists of expressions. validate checks the run id and that there is at
 * least one expression before the request is used.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Payload item expressions and message property expressions to add to the ignore lists used when
 * the results of the test run are compared.
 */
@Getter
@Setter
@ToString
public class IgnoreItemsRequest {

    private String testRunId;
    private List<String> ignoreItemExpressions;
    private List<String> ignoreMessagePropertyExpressions;

    /**
     * The test run id is required, and at least one expression of either kind.
     */
    public void validate() {
        // CollectionUtils.isNotEmpty treats null like an empty list, so a null item list with
        // property list ["x"] passes. If the id is blank and both lists are empty, two errors are
        // registered and thrown together.
        Validator.requestValidator(true)
            .requireStringIsNotBlank(testRunId, "Test run id must be defined")
            .requireConditionIsMet(
                () -> CollectionUtils.isNotEmpty(ignoreItemExpressions) || CollectionUtils.isNotEmpty(ignoreMessagePropertyExpressions),
                "At least one item or message property expression to ignore must be defined"
            )
            .throwIfAtLeastOneErrorRegistered();
    }
}
