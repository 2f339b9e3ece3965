/*
 * Immutable holder. The all-arguments constructor takes the total count first and the list second,
 * matching the field order.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestRunResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of test run results and the total count of results matching the filter.
 */
@Getter
@ToString
@AllArgsConstructor
public class GetTestRunResultsByFilterResponse {

    private final int totalCount;
    private final List<TestRunResult> testRunResults;
}
