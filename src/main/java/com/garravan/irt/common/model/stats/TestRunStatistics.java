/*
 * Counters and flags describing how far a test run has progressed. The static helper attaches the
 * entries of an id-to-statistics map to a list of runs, mutating those runs in place.
 */
package com.garravan.irt.common.model.stats;

import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Runtime progress of one test run: messages waiting for or in sending, results waiting for or in
 * comparison, polling and report generation.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TestRunStatistics implements Serializable {

    /**
     * Primitive counters and flags, so a freshly built instance reads as zero work and false
     * flags.
     */
    private int countOfMessagesScheduledForSending;
    private int countOfMessagesInSending;
    private int countOfResultsScheduledForComparison;
    private int countOfResultsInComparison;
    private boolean beingPolled;
    private boolean reportGenerationScheduledOrInProgress;

    /**
     * Gives each test run the statistics stored under its id; a run without an entry gets none
     * (null). A null list or map changes nothing.
     */
    public static void enrichTestRunsWithStatistics(List<TestRun> testRuns, Map<String, TestRunStatistics> testRunIdToStatistics) {
        if (testRuns == null || testRunIdToStatistics == null) {
            return;
        }
        for (TestRun testRun : testRuns) {
            // Replaces whatever statistics the run held, with null when its id is missing: runs r1
            // and r2 with a map holding only r1 leave r2 with null.
            testRun.setStatistics(testRunIdToStatistics.get(testRun.getId()));
        }
    }
}
