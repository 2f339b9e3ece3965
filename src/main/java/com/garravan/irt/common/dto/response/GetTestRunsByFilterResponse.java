/*
 * Immutable holder. The all-arguments constructor takes the total count first, then the list of
 * test runs.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestRun;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of test runs and the total count of test runs matching the filter.
 */
@Getter
@ToString
@AllArgsConstructor
public class GetTestRunsByFilterResponse {

    private final int totalCount;
    private final List<TestRun> testRuns;
}
