/*
 * Reads test suite runs of one organization together with their test suite and test runs. It
 * builds semicolon-separated CSV reports over several suite runs, deletes suite runs, and lists
 * their unfinished test runs. Every lookup is scoped by organization id, so a run of another
 * organization reads as missing. Both report builders share one loader: it fetches the suite runs
 * one by one, then all of their test run results in a single query, and gives each test run its
 * own list. The report generation service turns each test run into items, which CsvUtils merges
 * before they are sorted and written. checkBeforeBuildingReport reports missing or unfinished runs
 * ahead of a report, because the builders fail outright on a missing run and do not look at status
 * at all.
 */
package com.garravan.irt.testing.template.application;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TestingTemplateRunServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.testing.testcase.application.TestCaseReportGenerationService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs of test suites: reading them with their test runs, the reports across several suite runs,
 * their deletion and the test runs of theirs that are still unfinished.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingTemplateRunService implements TestingTemplateRunServiceFacade {

    /**
     * Mapper queries for single suite runs: the latest one of a test suite, and one by id within
     * an organization.
     */
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TestingTemplateMapper testingTemplateMapper;
    /**
     * Criteria search of suite runs, and deletion of suite runs by id.
     */
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    /**
     * Deletes test runs together with what belongs to them, used when a suite run is deleted with
     * deleteTestRuns set.
     */
    private final TestRunService testRunService;
    /**
     * Turns one test run with its loaded results into report items; only the values of the
     * returned maps are used here.
     */
    private final TestCaseReportGenerationService testCaseReportGenerationService;
    private final LicenseService licenseService;

    /**
     * The latest run of the test suite, null when it never ran; includeDetails adds its test
     * suite and test runs.
     */
    @Override
    public TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean includeDetails, boolean forMappingUsage) {
        log.debug("#getLastTestingTemplateRunByTestingTemplateId: {}, {}, {}, {}", testingTemplateId, organizationId, includeDetails, forMappingUsage);
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.selectLastTestingTemplateRun(testingTemplateId, organizationId);
        // Details cost two more queries (the suite and its test runs), so they are loaded only on
        // request and only for a run that exists.
        if (testingTemplateRun != null && includeDetails) {
            fillDetails(testingTemplateRun, organizationId);
        }
        return testingTemplateRun;
    }

    /**
     * The suite run with its test suite and test runs; null when there is none.
     */
    public TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId) {
        // Unlike getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId this returns null
        // instead of throwing, so callers must check the result.
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingSuiteRunId, organizationId);
        if (testingTemplateRun != null) {
            fillDetails(testingTemplateRun, organizationId);
        }
        return testingTemplateRun;
    }

    /**
     * Passes the criteria and batchMode straight to the DAO; delete calls it with only the
     * organization and the ids set.
     */
    public List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria, boolean batchMode) {
        return testingTemplateRunDao.searchByCriteria(testingTemplateRunSearchCriteria, batchMode);
    }

    /**
     * The suite run with its test suite; a missing one fails.
     */
    public TestingTemplateRun getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        // Throws with "Cannot find test suite run" when the id is unknown or belongs to another
        // organization; both report builders go through here, so one bad id aborts the whole
        // report.
        TestingTemplateRun testingTemplateRun = getExistingTestingTemplateRun(testingTemplateRunId, organizationId);
        // Only the suite is set here, not the test runs; getTestingTemplateRunsWithResults adds
        // those itself.
        testingTemplateRun.setTestingTemplate(testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId()));
        return testingTemplateRun;
    }

    /**
     * One CSV of the differences found in all failed results of the suite runs' test runs, each
     * difference once with the suites and test runs it occurs in.
     */
    public byte[] buildDiffReport(List<String> testingTemplateRunIds, String organizationId) {
        List<ConsolidatedDiffReportItem> diffReportItems = new ArrayList<>();
        for (TestingTemplateRun testingTemplateRun : getTestingTemplateRunsWithResults(testingTemplateRunIds, organizationId)) {
            for (TestRun testRun : testingTemplateRun.getTestRuns()) {
                // The report service gets each test run with its results already set; only the
                // item values are kept.
                Collection<ConsolidatedDiffReportItem> items = testCaseReportGenerationService.getDiffReportItemsFromTestRun(organizationId, testRun, false).values();
                // The suite title is added before merging, so a difference found in two suites
                // carries both titles once merged; e.g. the same difference in suites A and B ends
                // as one row listing A and B.
                items.forEach(item -> item.getAffectedTestSuiteTitles().add(testingTemplateRun.getTestingTemplate().getTitle()));
                diffReportItems.addAll(items);
            }
        }
        // Merging runs over all suite runs together, so a difference repeated across runs yields
        // one row rather than one per run.
        diffReportItems = CsvUtils.mergeDiffReportItems(diffReportItems);
        // Rows are ordered by message, then partner (nulls first for both), then old value, so the
        // same data always gives the same row order.
        diffReportItems.sort(Comparator.comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(ConsolidatedDiffReportItem::getOldValue));
        // The first line declares ';' as the separator for spreadsheet programs; the header
        // columns must follow the order in which getFieldValuesList returns its values.
        StringBuilder report = new StringBuilder("sep=;\n")
            .append("Message;Partner;Diff State;Old Value;New Value;Affected Test Suites;Affected Messages count;Related Test Run Ids\n");
        diffReportItems.forEach(item -> report.append(StringUtils.join(item.getFieldValuesList(true), ";")).append("\n"));
        // Returned as UTF-8 bytes.
        return report.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One CSV of the results of the suite runs' test runs counted by status, per message and
     * partner.
     */
    public byte[] buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId) {
        List<ConsolidatedProcessedMessagesReportItem> reportItems = new ArrayList<>();
        for (TestingTemplateRun testingTemplateRun : getTestingTemplateRunsWithResults(testingTemplateRunIds, organizationId)) {
            for (TestRun testRun : testingTemplateRun.getTestRuns()) {
                // No suite title is added here, because these items are keyed per message and
                // partner only.
                reportItems.addAll(testCaseReportGenerationService.getProcessedMessagesReportItemsFromTestRun(testRun).values());
            }
        }
        // Items for the same message and partner from different test runs and suite runs are
        // merged into one row.
        reportItems = CsvUtils.mergeProcessedMessagesReportItems(reportItems);
        reportItems.sort(Comparator.comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder())));
        // The header names the six counts in the column order that getFieldValuesList has to
        // produce.
        StringBuilder report = new StringBuilder("sep=;\n").append("Message;Partner;Count of processed inbound messages;"
            + "Count of results compared with SUCCESS status;Count of results compared with ERROR status;Count of results with UNEXPECTED status;"
            + "Count of results with NOT COMPARED status;Count of results with UNFINISHED status\n");
        reportItems.forEach(item -> report.append(StringUtils.join(item.getFieldValuesList(true), ";")).append("\n"));
        return report.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * What keeps the reports of the suite runs from being complete: one line per suite run that
     * doesn't exist or still has unfinished test runs; empty when the reports can be built.
     */
    public List<String> checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId) {
        List<String> problems = new ArrayList<>();
        // Each id is checked on its own, so every problem in the request is collected instead of
        // stopping at the first.
        for (String testingTemplateRunId : testingTemplateRunIds) {
            // The lookup is scoped to the organization, so an id belonging to another organization
            // is reported as not found.
            TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
            if (testingTemplateRun == null) {
                problems.add(String.format("Test suite run %s wasn't found", testingTemplateRunId));
                continue;
            }
            // Test runs are searched per suite run so the count can be reported against that run;
            // e.g. 3 test runs with one UNFINISHED give "has 1 unfinished test runs".
            long unfinished = searchTestRuns(List.of(testingTemplateRunId), organizationId).stream()
                .filter(testRun -> TestRunStatus.UNFINISHED.equals(testRun.getStatus())).count();
            if (unfinished > 0) {
                // The run's title names it here, whereas the not-found case can only name the id.
                problems.add(String.format("Test suite run %s has %d unfinished test runs", testingTemplateRun.getEntityTitle(), unfinished));
            }
        }
        // An empty list means every run exists and none has unfinished test runs.
        return problems;
    }

    /**
     * Deletes the suite runs with their reports and mapping configurations, with their test runs
     * (and all of theirs) when deleteTestRuns is set.
     */
    @Transactional
    public void delete(List<String> testingTemplateRunIds, String organizationId, boolean deleteTestRuns) {
        log.debug("#delete(List<String> testingTemplateRunIds, String organizationId, boolean deleteTestRuns): {}, {}, {}", testingTemplateRunIds, organizationId, deleteTestRuns);
        // A null or empty list is refused before the search, which gets these ids as its only
        // filter besides the organization.
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            throw new ApplicationException("Test suite run ids must be not empty");
        }
        // Only runs with these ids in this organization come back; e.g. ids [a, b, x] where x is
        // unknown or foreign yield runs a and b, and only these are deleted.
        List<TestingTemplateRun> testingTemplateRuns = getTestingTemplateRuns(
            new TestingTemplateRunSearchCriteria(organizationId, null, null, null, null, null, null, testingTemplateRunIds), false
        );
        List<String> ids = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);
        // When no run matched, nothing is deleted and no error is raised.
        if (ids.isEmpty()) {
            return;
        }
        // Test runs go first, found through the suite-run ids while those runs still exist; under
        // @Transactional every step shares one transaction.
        if (deleteTestRuns) {
            testRunService.delete(searchTestRuns(ids, organizationId), organizationId);
        }
        testingTemplateRunDao.deleteByIds(ids, false);
        // Report and mapping-configuration ids come from the loaded runs and are copied into lists
        // so that runs without one can be dropped before deletion.
        List<String> reportIds = new ArrayList<>(Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getExcelReportId));
        reportIds.removeIf(Objects::isNull);
        // The stored reports of the runs are removed from the blob store after the runs
        // themselves.
        blobStoreEntryDao.deleteByIds(reportIds, false);
        List<String> mappingConfigurationIds = new ArrayList<>(Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getMappingConfigurationId));
        mappingConfigurationIds.removeIf(Objects::isNull);
        // Mapping configurations live in the external configuration store and are deleted by id in
        // the same way.
        externalConfigurationStoreEntryDao.deleteByIds(mappingConfigurationIds, false);
    }

    /**
     * A test case in the PI Integration Test tool made of the suite run, for which the testing
     * licence must be valid. The program has no client of that tool, so past the licence check the
     * export is refused.
     */
    public String createTestCaseInPit(String testingTemplateRunId, String organizationId) throws LicenseException {
        // The licence is checked first, so a licence failure comes before the run is even looked
        // up.
        licenseService.validateTestingLicenseEndDate(organizationId, false);
        // Loading the run makes an unknown id fail with its own message, and supplies the title
        // used in the refusal.
        TestingTemplateRun testingTemplateRun = getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(testingTemplateRunId, organizationId);
        // Every path through this method ends in an exception; it never returns a value.
        throw new ApplicationException(String.format(
            "Test suite run %s can't be exported: the PI Integration Test tool isn't reachable from this program", testingTemplateRun.getEntityTitle()
        ));
    }

    /**
     * The test runs of the suite runs that are still unfinished.
     */
    public List<String> getUnfinishedTestRunIds(String organizationId, Collection<String> testingTemplateRunIds) {
        // Null or empty input returns an empty, modifiable list without running a query.
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return new ArrayList<>();
        }
        // All suite runs are searched in one query and the ids of the UNFINISHED test runs are
        // kept; Stream.toList gives an unmodifiable list, unlike the empty case above.
        return searchTestRuns(new ArrayList<>(testingTemplateRunIds), organizationId).stream()
            .filter(testRun -> TestRunStatus.UNFINISHED.equals(testRun.getStatus()))
            .map(AbstractEntity::getId)
            .toList();
    }

    /**
     * Shared lookup that turns a missing run into an ApplicationException naming the id, for
     * callers that need the run to exist.
     */
    private TestingTemplateRun getExistingTestingTemplateRun(String testingTemplateRunId, String organizationId) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Cannot find test suite run with id %s", testingTemplateRunId));
        }
        return testingTemplateRun;
    }

    /**
     * Sets the test suite and all test runs of one suite run, without their results; callers check
     * for null before calling.
     */
    private void fillDetails(TestingTemplateRun testingTemplateRun, String organizationId) {
        testingTemplateRun.setTestingTemplate(testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId()));
        testingTemplateRun.setTestRuns(searchTestRuns(List.of(testingTemplateRun.getId()), organizationId));
    }

    /**
     * Test runs of any number of suite runs in one organization, found by a criteria search on the
     * suite-run ids.
     */
    private List<TestRun> searchTestRuns(List<String> testingTemplateRunIds, String organizationId) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        return testRunDao.searchByCriteria(testRunSearchCriteria, false);
    }

    /**
     * The suite runs with their test suite and test runs, each test run with its results.
     */
    private List<TestingTemplateRun> getTestingTemplateRunsWithResults(List<String> testingTemplateRunIds, String organizationId) {
        List<TestingTemplateRun> testingTemplateRuns = new ArrayList<>();
        // Runs are loaded one at a time, so a missing id fails at once with that id in the
        // message.
        for (String testingTemplateRunId : testingTemplateRunIds) {
            TestingTemplateRun testingTemplateRun = getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(testingTemplateRunId, organizationId);
            // Test runs are set here because the lookup above adds only the suite.
            testingTemplateRun.setTestRuns(searchTestRuns(List.of(testingTemplateRunId), organizationId));
            testingTemplateRuns.add(testingTemplateRun);
        }
        // The test runs of all suite runs are gathered so their results come from one query
        // instead of one query per test run.
        List<TestRun> testRuns = testingTemplateRuns.stream().flatMap(run -> run.getTestRuns().stream()).toList();
        // With no test runs at all, the result search is skipped.
        if (!testRuns.isEmpty()) {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Utils.getValuesList(testRuns, AbstractEntity::getId));
            // Results are grouped by test run id; e.g. results r1 and r2 of run t1 and r3 of t2
            // give {t1: [r1, r2], t2: [r3]}.
            Map<String, List<TestRunResult>> testRunIdToResults = Utils.buildMultiValueMapFromList(
                testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false), TestRunResult::getTestRunId, TestRunResult::getSelf
            );
            // A test run without results gets an empty list rather than null, so the report
            // services can iterate it.
            testRuns.forEach(testRun -> testRun.setTestRunResults(MapUtils.getObject(testRunIdToResults, testRun.getId(), new ArrayList<>())));
        }
        return testingTemplateRuns;
    }
}
