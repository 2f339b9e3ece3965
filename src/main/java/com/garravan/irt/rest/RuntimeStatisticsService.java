/*
 * Assembles per-run background activity for one organization from six ProgressInformationService
 * lookups into a single map. Each lookup sets its own field, so the order of the calls doesn't
 * matter. statistics creates an entry the first time any lookup mentions a run.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.service.ProgressInformationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * What is going on right now with the test runs of an organization (messages waiting for sending or
 * being sent, results waiting for comparison or being compared, polling, report generation), read
 * from the program's queues and counters, for the test run lists of the UI.
 */
@Service
@RequiredArgsConstructor
public class RuntimeStatisticsService {

    private final ProgressInformationService progressInformationService;

    /**
     * The statistics of every test run of the organization that has some background work going
     * on, by test run id; runs without any are left out.
     */
    public Map<String, TestRunStatistics> getTestRunStatistics(String organizationId) {
        // The map is local and filled on one thread, so a plain HashMap suffices; fields that no
        // lookup touched keep the TestRunStatistics defaults.
        Map<String, TestRunStatistics> testRunIdToStatistics = new HashMap<>();
        // A run r1 with 3 messages scheduled that is also being polled ends as one entry with a
        // count of 3 and beingPolled set to true.
        progressInformationService.getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(organizationId)
            .forEach((testRunId, count) -> statistics(testRunIdToStatistics, testRunId).setCountOfMessagesScheduledForSending(count));
        progressInformationService.getTestRunIdsWhichHaveMessagesCurrentlyInSendingWithMessagesCount(organizationId)
            .forEach((testRunId, count) -> statistics(testRunIdToStatistics, testRunId).setCountOfMessagesInSending(count));
        progressInformationService.getTestRunIdWhichHaveResultsScheduledForComparisonWithResultsCount(organizationId)
            .forEach((testRunId, count) -> statistics(testRunIdToStatistics, testRunId).setCountOfResultsScheduledForComparison(count));
        progressInformationService.getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparisonWithResultsCount(organizationId)
            .forEach((testRunId, count) -> statistics(testRunIdToStatistics, testRunId).setCountOfResultsInComparison(count));
        // The two set-valued lookups only mark a flag; a run that appears only there still gets an
        // entry, with no counts set.
        progressInformationService.getTestRunIdsBeingPolledRightNow(organizationId)
            .forEach(testRunId -> statistics(testRunIdToStatistics, testRunId).setBeingPolled(true));
        Set<String> reportGeneration = progressInformationService.getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(organizationId);
        reportGeneration.forEach(testRunId -> statistics(testRunIdToStatistics, testRunId).setReportGenerationScheduledOrInProgress(true));
        return testRunIdToStatistics;
    }

    /**
     * computeIfAbsent returns the existing entry or stores a new one, so a run named by several
     * lookups shares one object.
     */
    private static TestRunStatistics statistics(Map<String, TestRunStatistics> testRunIdToStatistics, String testRunId) {
        return testRunIdToStatistics.computeIfAbsent(testRunId, key -> new TestRunStatistics());
    }
}
