/*
 * Request holder with three id lists, any of which may be null. Both skip flags are primitive
 * booleans that stay false when the client leaves them out, so omitting them requests neither skip
 * rule.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Selects the test runs whose results are compared again: by test case, test suite run or test
 * run ids. skipOnlySuccessfullyComparedResults wins over skipAlreadyComparedResults.
 */
@Getter
@Setter
@ToString
public class CompareTestRunResultsRequest {

    private List<String> testCaseIds;
    private List<String> testSuiteRunIds;
    private List<String> testRunIds;
    private boolean skipAlreadyComparedResults;
    private boolean skipOnlySuccessfullyComparedResults;
}
