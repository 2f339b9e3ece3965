/*
 * Decides which test runs are ready for a report and builds that report, either as a zip of three
 * semicolon-separated CSV files or as an Excel workbook filled from a template. The route first
 * calls fetchAndFilterChangedTestRunsForReportGeneration to get candidate ids, then buildReport
 * for one id, with the organization id read from a Camel message header. buildReport loads the
 * run's results and its test integration object, picks a builder by report type, stores the result
 * as a blob entry and updates the run, its results and the audit log in one transaction. Both
 * builders reset and refill the per-status counters on the TestRun and then derive its status from
 * them in calculateTestRunStatus. Any failure while building leaves the run UNFINISHED.
 */
package com.garravan.irt.testing.testcase.application;

import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.CompareResultIsNotAvailableYetException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunPollingRuntimeData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.report.ReportBuilder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ProgressInformationService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds only final fields set in the constructor, so no state carries over between calls; every
 * report-specific value lives on the TestRun passed through the methods.
 */
@Slf4j
@Service
public class TestCaseReportGenerationService {

    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    /**
     * Workbook template loaded from the classpath and handed to ReportBuilder for every Excel
     * report.
     */
    private final Resource testRunReportTemplate;
    private final TestRunService testRunService;
    private final AuditService auditService;
    private final IntegrationObjectService integrationObjectService;
    private final ProgressInformationService progressInformationService;
    private final OrganizationProgressNotifier organizationProgressNotifier;

    /**
     * Base URL handed to ReportBuilder as its context URL.
     */
    private final String urlForExcelReport;
    /**
     * Both timeouts are in minutes, because they are subtracted from the current time with
     * DateUtils.addMinutes.
     */
    private final int testRunTimeoutForRegressionTestCases;
    private final int testRunTimeoutForBaselineTestCases;

    /**
     * Spring injects every argument; if the properties are not set, the timeouts default to 10
     * minutes for regression and 60 minutes for baseline test cases, while report.url has no
     * default and must be configured.
     */
    public TestCaseReportGenerationService(
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TestRunDao testRunDao,
        MessageRunDao messageRunDao,
        @Value("classpath:TestRunReportTemplate.xlsx") Resource testRunReportTemplate,
        TestRunService testRunService,
        AuditService auditService,
        IntegrationObjectService integrationObjectService,
        ProgressInformationService progressInformationService,
        OrganizationProgressNotifier organizationProgressNotifier,
        @Value("${report.url}") String urlForExcelReport,
        @Value("${irt.testing.test-run-timeout-for-regression-test-cases:10}") int testRunTimeoutForRegressionTestCases,
        @Value("${irt.testing.test-run-timeout-for-baseline-test-cases:60}") int testRunTimeoutForBaselineTestCases
    ) {
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.testRunReportTemplate = testRunReportTemplate;
        this.testRunService = testRunService;
        this.auditService = auditService;
        this.integrationObjectService = integrationObjectService;
        this.progressInformationService = progressInformationService;
        this.organizationProgressNotifier = organizationProgressNotifier;

        this.urlForExcelReport = urlForExcelReport;
        this.testRunTimeoutForRegressionTestCases = testRunTimeoutForRegressionTestCases;
        this.testRunTimeoutForBaselineTestCases = testRunTimeoutForBaselineTestCases;
    }

    /**
     * Returns the ids of test runs the DAO reports as changed, minus those that still have pending
     * work, so that the next route step builds a report only for runs whose inputs are final; an
     * empty DAO result is returned unchanged.
     */
    public List<String> fetchAndFilterChangedTestRunsForReportGeneration(
        @Header(value = "organizationId") String organizationId
    ) {
        log.debug("#fetchAndFilterChangedTestRunsForReportGeneration(String organizationId): {}", organizationId);
        // The flag is passed unchanged to every DAO call in this method.
        boolean batchMode = false;

        Date currentDate = new Date();
        // Cut-off dates for unfinished runs: at 12:00 with the defaults, the regression bound is
        // 11:50 and the baseline bound is 11:00, and both go to the DAO query.
        Date rightBoundForUnfinishedRegressionTestRuns = DateUtils.addMinutes(currentDate, -testRunTimeoutForRegressionTestCases);
        Date rightBoundForUnfinishedBaselineTestRuns = DateUtils.addMinutes(currentDate, -testRunTimeoutForBaselineTestCases);

        List<String> testRunIdsToCheck = testRunDao.selectTestRunIdsForReportGeneration(
            rightBoundForUnfinishedRegressionTestRuns,
            rightBoundForUnfinishedBaselineTestRuns,
            organizationId,
            batchMode
        );
        log.debug("{} changed test runs were found", testRunIdsToCheck.size());

        // Nothing to filter, so the further count and runtime lookups are skipped.
        if (CollectionUtils.isEmpty(testRunIdsToCheck)) {
            return testRunIdsToCheck;
        }
        // Counts NOT_SENT message runs per test run id; ids with no such runs get no counter,
        // which is why the filter below reads the map with a default of 0.
        List<Counter> testRunIdToNotSentMessagesCount = messageRunDao.selectCountByTestRunIdsAndRunStatuses(
            testRunIdsToCheck,
            Collections.singletonList(MessageRunStatus.NOT_SENT),
            batchMode
        );
        Map<String, Integer> testRunIdToNotSentMessagesCountMap = Utils.buildMapFromList(testRunIdToNotSentMessagesCount, Counter::getEntityId, Counter::getCount);

        // Any id that appears in this map at all is excluded below, whatever its count.
        List<Counter> testingResultsWhichAreStoredRemotely = testRunResultDao.selectStoredRemotelyCountByTestRunIds(testRunIdsToCheck, batchMode);
        Map<String, Integer> testRunIdToCountOfRemotelyStoredResultsMap = Counter.toMap(testingResultsWhichAreStoredRemotely);

        // info from runtime data
        Set<String> testRunIdsBeingPolledRightNow = progressInformationService.getTestRunIdsBeingPolledRightNow(organizationId);
        // These three sets come from the progress information service for this organization and
        // describe work still in progress: polling, scheduled or running comparison, and scheduled
        // or running report generation.
        Set<String> testRunIdsWhoseResultsAreScheduledForComparison = progressInformationService.getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparison(organizationId);
        Set<String> testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt = progressInformationService.getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(organizationId);

        // keep only test runs without NOT_SENT messages, remotely stored results or running background work
        CollectionUtils.filter(testRunIdsToCheck, testRunId -> {
            return testRunIdToNotSentMessagesCountMap.getOrDefault(testRunId, 0) == 0 &&
                !testRunIdToCountOfRemotelyStoredResultsMap.containsKey(testRunId) &&
                !testRunIdsBeingPolledRightNow.contains(testRunId) &&
                !testRunIdsWhoseResultsAreScheduledForComparison.contains(testRunId) &&
                !testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt.contains(testRunId);
        });

        // The same list instance returned by the DAO, now reduced.
        return testRunIdsToCheck;
    }

    /**
     * Builds and stores the report for one test run in one transaction. Results and the test
     * object are loaded separately and attached to the run before a builder is chosen. A missing
     * run is only logged. A null report from the builder ends the call without persisting
     * anything. Any exception is caught, and the run is then saved as UNFINISHED with an audit
     * entry, so the exception never reaches the caller.
     */
    @Transactional
    public void buildReport(
        String testRunId,
        @Header(value = "organizationId") String organizationId
    ) {
        log.debug("#buildReport(String testRunId, String organizationId): {}, {}", testRunId, organizationId);
        boolean batchMode = true;

        // The run is loaded without results, so they are attached explicitly below before any
        // builder reads testRun.getTestRunResults().
        TestRun testRun = testRunService.getByIdWithoutResults(testRunId, organizationId, false, true);
        if (testRun == null) {
            log.error("Test run with id {} not found!", testRunId);
            return;
        }

        try {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
            // All results of this run are loaded in one search and set on the run; every builder
            // and counter below works from this list.
            testRun.setTestRunResults(testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode));

            // Loads the run's test object with its test configuration and object data, which the
            // status checks (CHAIN, EVENT_MESH) and the CPI metadata key need.
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            // Thrown inside the try, so it ends in the catch block and the run is marked
            // UNFINISHED.
            if (CollectionUtils.isEmpty(integrationObjectsSearchResult)) {
                throw new ApplicationException("Couldn't find test integration object " + testRun.getTestObjectTitle() + " by its id: " + testRun.getTestObjectId());
            }
            // Only the first search result is used.
            testRun.setTestIntegrationObject(integrationObjectsSearchResult.get(0));

            BlobStoreEntry reportEntry;
            // Only BUNDLED_CSV_REPORT selects the zip builder; any other report type, null
            // included, produces the Excel workbook.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testRun.getReportType())) {
                reportEntry = buildBundledCsvReport(organizationId, testRun, batchMode);
            } else {
                reportEntry = buildExcelReport(organizationId, testRun, batchMode);
            }
            // The Excel builder returns null when a comparison result is not available yet, so
            // nothing is saved and the run keeps its stored state for a later attempt.
            if (reportEntry == null) {
                return;
            }

            // A run keeps one report blob: if it already has one, the new entry takes over that id
            // and overwrites it; otherwise the run points to the new entry's id, which is copied
            // before the insert. The excelReportId field is used for both report types.
            if (testRun.getExcelReportId() != null) {
                reportEntry.setId(testRun.getExcelReportId());
                blobStoreEntryDao.update(reportEntry, batchMode);
            } else {
                testRun.setExcelReportId(reportEntry.getId());
                blobStoreEntryDao.insert(reportEntry, batchMode);
            }

            // The build date is set before the update so that it is saved with the run and also
            // serves as the cut-off in the next call.
            testRun.setLastReportBuildDate(new Date());
            testRun.serializeAdditionalData();
            testRunDao.update(testRun, batchMode);
            // Passes true and the build date just set for all results of this run, so that results
            // received before this build count as covered by the report.
            testRunResultDao.updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(
                testRun.getId(), true, testRun.getLastReportBuildDate(), batchMode
            );
            // The audit text records the status the builder just derived.
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CHANGED, "Test Run was changed: Status: " + testRun.getStatus(), organizationId
            );
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
            auditService.saveInTheSameTransactionWithBatchMode(testRunAuditEntry);

            // Progress events go out only for SUCCESS; an EVENT_MESH test object gets its own
            // event type, and any other object type gets the general one.
            if (TestRunStatus.SUCCESS.equals(testRun.getStatus())) {
                if (Objects.nonNull(testRun.getTestIntegrationObject()) &&
                    testRun.getTestIntegrationObject().getObjectType().equals(IntegrationObjectType.EVENT_MESH)) {
                    organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.EM_TEST_RUN_SUCCESSFUL));
                } else {
                    organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.TEST_RUN_SUCCESSFUL));
                }
            }
        } catch (Exception ex) {
            // Failure path: the run is saved as UNFINISHED with a fresh build date and audited the
            // same way as on success, but no report blob is written and no results are marked as
            // covered.
            testRun.setLastReportBuildDate(new Date());
            testRun.setStatus(TestRunStatus.UNFINISHED);
            log.error(String.format("Error occurred while building report for test run %s: %s\n", testRunId, (ex.getMessage())), ex);
            testRunDao.update(testRun, batchMode);
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CHANGED, "Test Run was changed: Status: " + testRun.getStatus(), organizationId
            );
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
            auditService.saveInTheSameTransactionWithBatchMode(testRunAuditEntry);
        }
    }

    /**
     * Merges the differences of all ERROR results of a run into report rows keyed by message,
     * partner, diff type, old value and new value, so that identical differences found in several
     * results become one row. Any exception, including a missing comparison blob, is wrapped in
     * ApplicationException with the run and test case ids.
     */
    public Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> getDiffReportItemsFromTestRun(
        String organizationId, TestRun testRun, boolean batchMode
    ) {
        log.debug("#getDiffReportItemsFromTestRun(String organizationId, TestRun testRun, boolean batchMode): {}, {}, {}", organizationId, testRun, batchMode);

        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = new HashMap<>();
        try {
            // Works on a copy, so filtering does not change the run's own result list.
            List<TestRunResult> testRunResults = new ArrayList<>(testRun.getTestRunResults());
            // Keeps only results whose status is ERROR; results of any other status add no diff
            // rows.
            CollectionUtils.filter(testRunResults, testRunResultObject -> TestRunResultStatus.ERROR.equals(testRunResultObject.getResultStatus()));

            for (TestRunResult testRunResult : testRunResults) {
                String compareResultId = testRunResult.getCompareResultId();
                // Each ERROR result must point to a stored comparison blob; a missing one aborts
                // the whole diff report.
                BlobStoreEntry comparisonResult = blobStoreEntryDao.getByIdAndOrganizationId(compareResultId, organizationId, batchMode);
                if (comparisonResult == null) {
                    throw new ApplicationException(String.format("Comparison result with id %s wasn't found for test run result %s.", compareResultId, testRunResult.getId()));
                }
                // The payload has to be decompressed before deserialization, as in the Excel entry
                // fetcher.
                comparisonResult.decompress();

                ReceivedReportEntryItem receivedReportEntryItem = TestRunResult.deserializeCompareResult(comparisonResult.getPayload());
                // Results whose comparison shows no differences add nothing.
                if (!receivedReportEntryItem.getDifferences().isDiffExists()) {
                    continue;
                }

                // Only CREATED, CHANGED and DELETED blocks are reported; blocks of any other diff
                // type are skipped in both passes.
                List<DiffType> diffTypesToCheck = Arrays.asList(DiffType.CREATED, DiffType.CHANGED, DiffType.DELETED);
                // Each difference is a block of lines; the first line of a block carries its diff
                // type, its id and, for CHANGED old-version blocks, a reference id to the matching
                // new-version block.
                List<List<DiffLine>> oldVersionDifferences = receivedReportEntryItem.getDifferences().getOldVersionDifferences();
                List<List<DiffLine>> newVersionDifferences = receivedReportEntryItem.getDifferences().getNewVersionDifferences();

                // Reset for each result, so a given key raises the affected messages count at most
                // once per result.
                Set<ConsolidatedDiffReportItem.Key> processedDiffReportItemKeysForCurrentTestRunResult = new HashSet<>();
                // Ids of new-version blocks already reported as part of a CHANGED pair, so the
                // second pass does not report them again.
                Set<String> differenceIdsToSkip = new HashSet<>();

                for (List<DiffLine> oldVersionDifference : oldVersionDifferences) {
                    if (!diffTypesToCheck.contains(oldVersionDifference.get(0).getDiffType())) {
                        continue;
                    }
                    // A CHANGED old block that references a new block becomes a single row holding
                    // both values. If no new-version block has that id, get(0) throws and the
                    // outer catch reports the error.
                    if (oldVersionDifference.get(0).getDiffType().equals(DiffType.CHANGED) && oldVersionDifference.get(0).getRefId() != null) {
                        List<DiffLine> relatedNewVersionDifference = ListUtils.select(newVersionDifferences, newVersionDifferenceObject -> newVersionDifferenceObject.get(0).getId().equals(oldVersionDifference.get(0).getRefId())).get(0);
                        processDifferenceForDiffReport(diffReportItems, testRun, DiffType.CHANGED, oldVersionDifference, relatedNewVersionDifference, processedDiffReportItemKeysForCurrentTestRunResult);
                        differenceIdsToSkip.add(oldVersionDifference.get(0).getRefId());
                        continue;
                    }
                    // CREATED and DELETED blocks on the old side, and CHANGED blocks without a
                    // reference, become rows with only the old side filled.
                    processDifferenceForDiffReport(diffReportItems, testRun, oldVersionDifference.get(0).getDiffType(), oldVersionDifference, null, processedDiffReportItemKeysForCurrentTestRunResult);
                }

                // Second pass: new-version blocks not paired above. For example, with old blocks
                // [CHANGED ref=7] and new blocks [id 7 CHANGED, id 8 CREATED], only block 8 is
                // processed here.
                for (List<DiffLine> newVersionDifference : newVersionDifferences) {
                    if (diffTypesToCheck.contains(newVersionDifference.get(0).getDiffType()) && !differenceIdsToSkip.contains(newVersionDifference.get(0).getId())) {
                        processDifferenceForDiffReport(diffReportItems, testRun, newVersionDifference.get(0).getDiffType(), null, newVersionDifference, processedDiffReportItemKeysForCurrentTestRunResult);
                    }
                }
            }
            return diffReportItems;
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format("Error occurred while building diff report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), (ex.getMessage())),
                ex
            );
        }
    }

    /**
     * Builds processed-message rows for a run: each result is counted by its status, and the count
     * of processed inbound messages is the number of distinct external message ids across the
     * results. The key is built from the run's message and partner, so all results fall into one
     * row, and a run with no results yields an empty map.
     */
    public Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> getProcessedMessagesReportItemsFromTestRun(TestRun testRun) {
        log.debug("#getProcessedMessagesReportItemsFromTestRun(TestRun testRun): {}", testRun);

        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new HashMap<>();
        try {
            // External ids are collected in sets per key before counting, so an id shared by
            // several results is counted once. Example: results carrying {x, y} and {y} give 2.
            Map<ConsolidatedProcessedMessagesReportItem.Key, Set<String>> reportItemKeyToExternalInboundTestMessageIdsMap = new HashMap<>();
            for (TestRunResult testRunResult : testRun.getTestRunResults()) {
                testRun.getDeserializedAdditionalData();
                ConsolidatedProcessedMessagesReportItem.Key reportItemKey = new ConsolidatedProcessedMessagesReportItem.Key(
                    testRun.getMessage(), testRun.getPartner()
                );

                // The row is created with all counters at zero the first time its key appears.
                if (!processedMessagesReportItems.containsKey(reportItemKey)) {
                    processedMessagesReportItems.put(reportItemKey, new ConsolidatedProcessedMessagesReportItem(reportItemKey, 0, 0, 0, 0, 0, 0));
                }

                ConsolidatedProcessedMessagesReportItem reportItem = processedMessagesReportItems.get(reportItemKey);
                // How each status maps to a counter is decided by the report item's incByStatus.
                reportItem.incByStatus(testRunResult.getResultStatus());

                if (!reportItemKeyToExternalInboundTestMessageIdsMap.containsKey(reportItemKey)) {
                    reportItemKeyToExternalInboundTestMessageIdsMap.put(reportItemKey, new HashSet<>());
                }
                Set<String> externalInboundTestMessageIdsRelatedToCurrentReportItemKey = reportItemKeyToExternalInboundTestMessageIdsMap.get(reportItemKey);
                // Results without external message ids add nothing to the set.
                if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds())) {
                    externalInboundTestMessageIdsRelatedToCurrentReportItemKey.addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
                }
            }

            // Adds the size of each collected id set to the row's processed inbound count.
            for (Map.Entry<ConsolidatedProcessedMessagesReportItem.Key, Set<String>> reportItemKeyToExternalInboundTestMessageIdsMapEntry : reportItemKeyToExternalInboundTestMessageIdsMap.entrySet()) {
                ConsolidatedProcessedMessagesReportItem.Key reportItemKey = reportItemKeyToExternalInboundTestMessageIdsMapEntry.getKey();
                ConsolidatedProcessedMessagesReportItem reportItem = processedMessagesReportItems.get(reportItemKey);
                reportItem.setCountOfProcessedInboundMessages(
                    reportItem.getCountOfProcessedInboundMessages() + CollectionUtils.size(reportItemKeyToExternalInboundTestMessageIdsMap.get(reportItemKey))
                );
            }

            return processedMessagesReportItems;
        } catch (Exception ex) {
            // Any failure is rethrown with the run and test case ids so that the caller's log
            // identifies the run.
            throw new ApplicationException(
                String.format("Error occurred while building processed messages report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), (ex.getMessage())),
                ex
            );
        }
    }

    /**
     * Builds the Excel report. Results are grouped by group id into report entries while the run's
     * counters are refilled, the status is derived, and then ReportBuilder writes the workbook.
     * Returns null when the builder signals that a comparison result is not ready yet; other
     * failures are wrapped in ApplicationException. Note that the run's duration, counters and
     * status change before the workbook is written, even when null is returned.
     */
    private BlobStoreEntry buildExcelReport(String organizationId, TestRun testRun, boolean batchMode) {
        calculateRunDuration(testRun);

        // Each group becomes one report entry; the inbound message id of the first result in a
        // group stands for the whole group.
        Map<String, List<TestRunResult>> groupIdToTestRunResults = Utils.buildMultiValueMapFromList(testRun.getTestRunResults(), TestRunResult::getGroupId, TestRunResult::getSelf);

        // Loads every inbound message of the run's test case once, keyed by id, so that each
        // result can look up its origin message without another query.
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        Map<String, Message> inboundMessagesForCurrentTestRun = Utils.buildMapFromList(
            messageDao.searchByCriteria(messageSearchCriteria, batchMode), AbstractEntity::getId, Message::getSelf
        );
        // Status and counters are reset before counting, so a rebuild of the same run does not add
        // to old totals; a FAILED status can only come from processTestingResults below.
        testRun.setStatus(TestRunStatus.UNFINISHED);
        int inboundCounter = 0;
        testRun.resetCounters();

        List<ReportEntry> reportEntries = new ArrayList<>();
        for (Map.Entry<String, List<TestRunResult>> groupedEntry : groupIdToTestRunResults.entrySet()) {
            // processTestingResults is called outside the try below, so its IllegalStateException
            // for a missing inbound message passes straight to buildReport's catch.
            reportEntries.add(processTestingResults(testRun, groupedEntry.getValue(), groupedEntry.getValue().get(0).getInboundMessageId(), inboundMessagesForCurrentTestRun));
            inboundCounter++;
            // Logs progress once every 100 groups, e.g. at 100, 200 and 300 of 350.
            if (inboundCounter % 100 == 0) {
                log.debug(String.format("%s of %s inbound messages processed.", inboundCounter, groupIdToTestRunResults.size()));
            }
        }
        // Derives the final status from the counters just filled.
        calculateTestRunStatus(testRun);

        ByteArrayOutputStream os = null;
        BlobStoreEntry excelReportEntry = null;
        try {
            os = new ByteArrayOutputStream();
            ReportBuilder
                .init(testRun, reportEntries)
                .contextUrl(urlForExcelReport)
                .entryFetcher(comparisonResultIdObject -> {
                    String comparisonResultId = (String) comparisonResultIdObject;
                    try {
                        BlobStoreEntry comparisonResultEntry = blobStoreEntryDao.getByIdAndOrganizationId(comparisonResultId, organizationId, batchMode);
                        comparisonResultEntry.decompress();
                        return TestRunResult.deserializeCompareResult(comparisonResultEntry.getPayload());
                    } catch (IOException ex) {
                        String errorMsg = String.format("Error occurred while fetching and deserializing comparison result by id %s: %s", comparisonResultId, ExceptionUtils.getMessage(ex));
                        log.error(errorMsg, ex);
                        throw new ApplicationException(errorMsg, ex);
                    }
                })
                .template(testRunReportTemplate)
                .build(os);

            // The workbook bytes are compressed before storing, and the extension "xlsx" is
            // written into the entry's serialized additional data.
            excelReportEntry = new BlobStoreEntry();
            excelReportEntry.setOrganizationId(organizationId);
            excelReportEntry.setEntryType(BlobStoreEntryType.EXCEL_REPORT);
            excelReportEntry.setPayload(os.toByteArray());
            excelReportEntry.compress();
            excelReportEntry.setCreationDate(new Date());
            excelReportEntry.getDeserializedAdditionalData().setExtension("xlsx");
            excelReportEntry.serializeAdditionalData();
        } catch (CompareResultIsNotAvailableYetException ex) {
            log.debug("Error occurred while building excel report. {}", ex.getMessage());
            return excelReportEntry;
        } catch (Exception ex) {
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            // The output stream is always closed, including when an exception leaves this method.
            IOUtils.closeQuietly(os);
        }

        return excelReportEntry;
    }

    /**
     * Derives the run status from its counters, checking them in a fixed order so that the first
     * matching rule wins. A FAILED status set earlier while counting is kept. Only SUCCESS
     * requires that no other counter matched and at least one result succeeded; a run with no
     * results at all ends as FAILED.
     */
    private void calculateTestRunStatus(TestRun testRun) {
        if (testRun.getStatus() == TestRunStatus.FAILED) {
            return;
        }
        // Missing messages win over every other counter: the run stays UNFINISHED until its
        // timeout has passed since the run date. Example: a regression run started 15 minutes ago
        // with the 10-minute default becomes TIMEOUT_ELAPSED, while one started 5 minutes ago
        // stays UNFINISHED; test case types other than REGRESSION and BASELINE always stay
        // UNFINISHED here.
        if (testRun.getNotReceivedMessagesCount() > 0) {
            testRun.setStatus(TestRunStatus.UNFINISHED);

            Date currentDate = new Date();
            Date rightBoundForUnfinishedRegressionTestRuns = DateUtils.addMinutes(currentDate, -testRunTimeoutForRegressionTestCases);
            Date rightBoundForUnfinishedBaselineTestRuns = DateUtils.addMinutes(currentDate, -testRunTimeoutForBaselineTestCases);

            if (
                (testRun.getTestCaseType() == TestCaseType.REGRESSION && testRun.getRunDate().before(rightBoundForUnfinishedRegressionTestRuns)) ||
                    (testRun.getTestCaseType() == TestCaseType.BASELINE && testRun.getRunDate().before(rightBoundForUnfinishedBaselineTestRuns))
            ) {
                testRun.setStatus(TestRunStatus.TIMEOUT_ELAPSED);
            }
        } else if (testRun.getReceivedMessagesCount() > 0) {
            testRun.setStatus(TestRunStatus.UNFINISHED);
        } else if (testRun.getNotComparedMessagesCount() > 0) {
            testRun.setStatus(TestRunStatus.NOT_COMPARED);
        } else if (testRun.getUnexpectedMessagesCount() > 0 || testRun.getFailedMessagesCount() > 0) {
            testRun.setStatus(TestRunStatus.ERROR);
        } else {
            // All counters above are zero here, so the run is SUCCESS if at least one result
            // succeeded, otherwise FAILED.
            if (testRun.getSuccessfulMessagesCount() > 0) {
                testRun.setStatus(TestRunStatus.SUCCESS);
            } else {
                testRun.setStatus(TestRunStatus.FAILED);
            }
        }
    }

    /**
     * Builds the zip bundle with three CSV entries written in a fixed order: run metadata,
     * differences and processed messages. The metadata step must run first, because it recomputes
     * the run's duration, counters and status, which the other steps and buildReport read
     * afterwards.
     */
    private BlobStoreEntry buildBundledCsvReport(String organizationId, TestRun testRun, boolean batchMode) {
        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        BlobStoreEntry reportEntry = null;
        try {
            baos = new ByteArrayOutputStream();
            zipOut = new ZipOutputStream(baos);

            // Each zip entry has to be closed before the next one is opened.
            zipOut.putNextEntry(new ZipEntry("test-run-metadata.csv"));
            zipOut.write(buildTestRunMetaDataReport(testRun));
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry("diff-report.csv"));
            zipOut.write(buildDiffReport(organizationId, testRun, batchMode));
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry("processed-messages-report.csv"));
            zipOut.write(buildProcessedMessagesReport(testRun));
            zipOut.closeEntry();

            // finish() writes the zip directory into the buffer before its bytes are read below;
            // without it the archive would be incomplete.
            zipOut.finish();

            reportEntry = new BlobStoreEntry();
            reportEntry.setOrganizationId(organizationId);
            reportEntry.setEntryType(BlobStoreEntryType.BUNDLED_CSV_REPORT);
            // Unlike the Excel path, this payload is stored without calling compress().
            reportEntry.setPayload(baos.toByteArray());
            reportEntry.setCreationDate(new Date());
            reportEntry.getDeserializedAdditionalData().setExtension("zip");
            reportEntry.serializeAdditionalData();
        } catch (Exception ex) {
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            // Both streams are closed quietly in this order whether or not building succeeded.
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }
        return reportEntry;
    }

    /**
     * Returns the one-row metadata CSV for a run. It also recomputes duration, per-status counters
     * and status on the run itself, so it has side effects that the rest of buildReport relies on.
     * Any failure while filling the row is wrapped in ApplicationException with the run and test
     * case ids.
     */
    private byte[] buildTestRunMetaDataReport(TestRun testRun) {
        ConsolidatedTestRunMetaDataReportItem reportItem = null;
        try {
            calculateRunDuration(testRun);
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            // calculate report statuses and messages counts
            testRun.resetCounters();
            testRun.setStatus(TestRunStatus.UNFINISHED);
            for (TestRunResult runResult : testRun.getTestRunResults()) {
                // Same status-to-counter mapping as processTestingResults, except that here any
                // status not listed, ERROR included, counts as failed.
                if (TestRunResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                    testRun.incUnexpectedMessagesCount();
                } else if (TestRunResultStatus.NOT_COMPARED.equals(runResult.getResultStatus())) {
                    testRun.incNotComparedMessagesCount();
                } else if (TestRunResultStatus.RECEIVED.equals(runResult.getResultStatus())) {
                    testRun.incReceivedMessagesCount();
                } else if (TestRunResultStatus.NOT_RECEIVED.equals(runResult.getResultStatus())) {
                    testRun.incNotReceivedMessagesCount();

                    // The result's own inbound message id is passed, rather than the id of a
                    // group.
                    if (isMarkTestRunAsFailed(testRun, runResult, runResult.getInboundMessageId())) {
                        testRun.setStatus(TestRunStatus.FAILED);
                    }
                } else if (TestRunResultStatus.SUCCESS.equals(runResult.getResultStatus())) {
                    testRun.incSuccessfulMessagesCount();
                } else {
                    testRun.incFailedMessagesCount();
                }
            }
            calculateTestRunStatus(testRun);

            // The row key is built from the target header when the run has one, with blank party
            // and receiver ids turned into empty strings, and from the test object's CPI data
            // otherwise.
            if (testRunAdditionalData.getTargetTestObjectHeader() != null) {
                reportItem = new ConsolidatedTestRunMetaDataReportItem(ConsolidatedTestRunMetaDataReportItem.buildKey(
                    StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getSenderPartyID(), ""),
                    testRunAdditionalData.getTargetTestObjectHeader().getSenderComponentID(),
                    testRunAdditionalData.getTargetTestObjectHeader().getInterfaceName(),
                    testRunAdditionalData.getTargetTestObjectHeader().getInterfaceNamespace(),
                    StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getReceiverPartyID(), ""),
                    StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getReceiverComponentID(), "")
                ));
            } else {
                // This path reads CPI object data from the test integration object loaded in
                // buildReport.
                CpiIntegrationObjectData cpiIntegrationObjectData = testRun.getTestIntegrationObject().getConcreteObjectData(CpiIntegrationObjectData.class);
                reportItem = new ConsolidatedTestRunMetaDataReportItem(ConsolidatedTestRunMetaDataReportItem.buildKey(
                    cpiIntegrationObjectData.getDisplayedName(),
                    cpiIntegrationObjectData.getPackageName(),
                    cpiIntegrationObjectData.getExternalId(),
                    cpiIntegrationObjectData.getVersion()
                ));
            }
            reportItem.setReportDate(testRun.getLastReportBuildDate());
            reportItem.setRunBy(testRun.getRunBy());
            reportItem.setTestCaseType(testRun.getTestCaseType());
            reportItem.setDuration(testRun.getDuration());
            // Ignore expressions are stored as one semicolon-separated string; "a;b" becomes [a,
            // b], and a blank value gives an empty list.
            List<String> itemIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions()) ?
                Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions().split(";")) :
                new ArrayList<>();
            List<String> msgPropertyIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions()) ?
                Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions().split(";")) :
                new ArrayList<>();
            reportItem.setItemIgnoreList(itemIgnoreList);
            reportItem.setMessagePropertiesIgnoreExpressions(msgPropertyIgnoreList);
            reportItem.setMessage(testRun.getMessage());
            reportItem.setPartner(testRun.getPartner());
            reportItem.setStatus(testRun.getStatus());
            reportItem.setTotalTestedMessagesCount(testRun.getTotalTestedMessagesCount());
            reportItem.setSuccessfulMessagesCount(testRun.getSuccessfulMessagesCount());
            reportItem.setFailedMessagesCount(testRun.getFailedMessagesCount());
            reportItem.setNotReceivedMessagesCount(testRun.getNotReceivedMessagesCount());
            reportItem.setUnexpectedMessagesCount(testRun.getUnexpectedMessagesCount());
            reportItem.setNotComparedMessagesCount(testRun.getNotComparedMessagesCount());
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format("Error occurred while building processed test run meta data report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), (ex.getMessage())),
                ex
            );
        }

        // The first line "sep=;" tells spreadsheet programs that fields are separated by
        // semicolons; a header row follows.
        StringBuilder processedTestRunMetaDataReport = new StringBuilder("sep=;\n");
        processedTestRunMetaDataReport.append(
            "Test Object information;" +
                "Report date;" +
                "Run by;" +
                "Test case type;" +
                "Run duration (ms);" +
                "Item ignore expressions;" +
                "Property ignore expressions;" +
                "Message;" +
                "Partner;" +
                "Status;" +
                "Tested messages count;" +
                "Successful messages count;" +
                "Failed messages count;" +
                "Not received messages count;" +
                "Unexpected messages count;" +
                "Not compared messages count;\n"
        );
        // The data row is written only when a report item was built; otherwise the CSV has just
        // the separator line and the header.
        if (reportItem != null) {
            // Dates are written day-first on a 12-hour clock with an AM/PM marker.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");
            processedTestRunMetaDataReport.append(StringUtils.join(reportItem.getFieldValuesList(dateFormat, true), ";"));
            processedTestRunMetaDataReport.append("\n");
        }
        return processedTestRunMetaDataReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the merged diff rows as CSV, one line per row under a fixed header.
     */
    private byte[] buildDiffReport(String organizationId, TestRun testRun, boolean batchMode) {
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = getDiffReportItemsFromTestRun(organizationId, testRun, batchMode);
        List<ConsolidatedDiffReportItem> consolidatedDiffReportItemsList = new ArrayList<>(diffReportItems.values());
        // Sorting by message and partner (nulls first), then by old value, keeps the row order the
        // same from one build to the next, since the rows come out of a HashMap.
        consolidatedDiffReportItemsList.sort(
            Comparator
                .comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getOldValue)
        );

        StringBuilder diffReport = new StringBuilder("sep=;\n");
        diffReport.append("Message;Partner;Diff State;Old Value;New Value;Affected Test Suites;Affected Messages count;Related Test Run Ids\n");
        for (ConsolidatedDiffReportItem consolidatedDiffReportItem : consolidatedDiffReportItemsList) {
            diffReport.append(StringUtils.join(consolidatedDiffReportItem.getFieldValuesList(true), ";"));
            diffReport.append("\n");
        }
        return diffReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the processed-message rows as CSV under a fixed header, in the same style as the diff
     * report.
     */
    private byte[] buildProcessedMessagesReport(TestRun testRun) {
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = getProcessedMessagesReportItemsFromTestRun(testRun);
        List<ConsolidatedProcessedMessagesReportItem> consolidatedProcessedMessagesReportItemsList = new ArrayList<>(processedMessagesReportItems.values());
        // Sorted by message and then partner, with nulls first, because the rows come out of a
        // HashMap.
        consolidatedProcessedMessagesReportItemsList.sort(
            Comparator
                .comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
        );

        StringBuilder processedMessagesReport = new StringBuilder("sep=;\n");
        processedMessagesReport.append(
            "Message;" +
                "Partner;" +
                "Count of processed inbound messages;" +
                "Count of results compared with SUCCESS status;" +
                "Count of results compared with ERROR status;" +
                "Count of results with UNEXPECTED status;" +
                "Count of results with NOT COMPARED status;" +
                "Count of results with UNFINISHED status\n"
        );
        for (ConsolidatedProcessedMessagesReportItem consolidatedReportItem : consolidatedProcessedMessagesReportItemsList) {
            processedMessagesReport.append(StringUtils.join(consolidatedReportItem.getFieldValuesList(true), ";"));
            processedMessagesReport.append("\n");
        }

        return processedMessagesReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adds one difference to the merged diff rows. The old and new values are filled according to
     * the diff type, the row is created on first use, the affected messages count is raised once
     * per result, and the run id is recorded on the row.
     */
    private void processDifferenceForDiffReport(
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems, TestRun testRun,
        DiffType diffType, List<DiffLine> oldVersionDifference, List<DiffLine> newVersionDifference,
        Set<ConsolidatedDiffReportItem.Key> processedDiffReportItemKeysForCurrentTestRunResult
    ) {
        String joinedEscapedOldVersionDifferenceSourceLine = joinDiffLines(oldVersionDifference);
        String joinedEscapedNewVersionDifferenceSourceLine = joinDiffLines(newVersionDifference);

        String oldValue = "";
        String newValue = "";

        // CREATED keeps only the new text and DELETED only the old text; the other side stays an
        // empty string, so equal texts merge under one key.
        switch (diffType) {
            case CREATED:
                newValue = joinedEscapedNewVersionDifferenceSourceLine;
                break;
            case DELETED:
                oldValue = joinedEscapedOldVersionDifferenceSourceLine;
                break;
            case CHANGED:
                // For CHANGED, an empty side is shown as "<not determined>", e.g. a CHANGED old
                // block without a paired new block gets that placeholder as its new value.
                if (StringUtils.isEmpty(joinedEscapedNewVersionDifferenceSourceLine)) {
                    joinedEscapedNewVersionDifferenceSourceLine = "<not determined>";
                }
                if (StringUtils.isEmpty(joinedEscapedOldVersionDifferenceSourceLine)) {
                    joinedEscapedOldVersionDifferenceSourceLine = "<not determined>";
                }
                newValue = joinedEscapedNewVersionDifferenceSourceLine;
                oldValue = joinedEscapedOldVersionDifferenceSourceLine;
                break;
            default:
                break;
        }

        // Diff type, old text and new text are all part of the key, so rows merge only when the
        // texts match exactly.
        ConsolidatedDiffReportItem.Key diffReportItemKey = new ConsolidatedDiffReportItem.Key(
            testRun.getMessage(),
            testRun.getPartner(),
            diffType.name(),
            oldValue,
            newValue
        );
        if (!diffReportItems.containsKey(diffReportItemKey)) {
            diffReportItems.put(
                diffReportItemKey,
                new ConsolidatedDiffReportItem(diffReportItemKey, new HashSet<>(), new HashSet<>(), 0L)
            );
        }
        ConsolidatedDiffReportItem consolidatedDiffReportItem = diffReportItems.get(diffReportItemKey);
        // The per-result key set ensures that a difference repeated inside one result counts as
        // one affected message.
        if (!processedDiffReportItemKeysForCurrentTestRunResult.contains(diffReportItemKey)) {
            consolidatedDiffReportItem.setAffectedMessagesCount(consolidatedDiffReportItem.getAffectedMessagesCount() + 1);
            processedDiffReportItemKeysForCurrentTestRunResult.add(diffReportItemKey);
        }
        // The row keeps a set of related run ids, so the same run id is stored only once.
        consolidatedDiffReportItem.getRelatedTestRuns().add(testRun.getId());
    }

    /**
     * Concatenates the source lines of a block with no separator; a null or empty block gives "",
     * which is the case for the missing side of CREATED and DELETED differences.
     */
    private String joinDiffLines(List<DiffLine> diffLines) {
        if (CollectionUtils.isEmpty(diffLines)) {
            return "";
        }
        return StringUtils.join(Utils.getValuesList(diffLines, DiffLine::getSourceLine), "");
    }

    /**
     * Turns one group of results into a report entry and raises the run's counters by result
     * status. NOT_RECEIVED results may also set the run to FAILED. SUCCESS, ERROR and any status
     * not listed become lazy items that the entry fetcher in buildExcelReport resolves by
     * comparison result id when the workbook is written.
     */
    private ReportEntry processTestingResults(
        TestRun testRun,
        List<TestRunResult> testRunResultsForCurrentEntry,
        String inboundMessageId,
        Map<String, Message> inboundMessagesForCurrentTestRun
    ) {
        log.trace("#processTestingResults(TestRun testRun, List<TestRunResult> testRunResultsForCurrentEntry, String inboundMessageId, Map<String, Message> inboundMessagesForCurrentTestRun)");

        ReportEntry reportEntry = new ReportEntry();
        reportEntry.setOriginInboundMessageId(inboundMessageId);
        List<ReportEntryItem> reportEntryItems = new ArrayList<>();
        reportEntry.setResults(reportEntryItems);

        Message inboundMessage;
        for (TestRunResult runResult : testRunResultsForCurrentEntry) {
            inboundMessage = null;
            // With no inbound message id the items get a null origin message; with an id that is
            // not among the loaded messages, only UNEXPECTED results are allowed, and any other
            // status throws.
            if (inboundMessageId != null) {
                inboundMessage = inboundMessagesForCurrentTestRun.get(inboundMessageId);
                if (inboundMessage == null && !TestRunResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                    throw new IllegalStateException("Inbound message with id " + inboundMessageId + " for testcase " + testRun.getTestCaseId() + " not found!");
                }
            }

            // The status checks run in a fixed order, and each result produces exactly one item
            // and raises exactly one counter.
            if (TestRunResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                ReportEntryItem reportEntryItem = generateUnexpectedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);
                testRun.incUnexpectedMessagesCount();
            } else if (TestRunResultStatus.NOT_COMPARED.equals(runResult.getResultStatus())) {
                ReportEntryItem reportEntryItem = generateNotComparedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);
                testRun.incNotComparedMessagesCount();
            } else if (TestRunResultStatus.NOT_RECEIVED.equals(runResult.getResultStatus())) {
                ReportEntryItem reportEntryItem = generateNotReceivedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);
                testRun.incNotReceivedMessagesCount();

                if (isMarkTestRunAsFailed(testRun, runResult, inboundMessageId)) {
                    testRun.setStatus(TestRunStatus.FAILED);
                }
            } else if (TestRunResultStatus.RECEIVED.equals(runResult.getResultStatus())) {
                ReportEntryItem reportEntryItem = generateReceivedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);
                testRun.incReceivedMessagesCount();
            } else {
                // Only SUCCESS counts as successful here; every other status reaching this branch,
                // ERROR included, is counted as failed.
                ReportEntryItem reportEntryItem = new LazyReceivedReportEntryItem(runResult.getCompareResultId());
                reportEntryItem.setStage(runResult.getStage());
                reportEntryItems.add(reportEntryItem);
                if (TestRunResultStatus.SUCCESS.equals(runResult.getResultStatus())) {
                    testRun.incSuccessfulMessagesCount();
                } else {
                    testRun.incFailedMessagesCount();
                }
            }
        }

        return reportEntry;
    }

    /**
     * Returns true when the run has message runs sent with error status, or when the result has an
     * inbound message id and polling has already happened for it. For a CHAIN object the polling
     * must match both the inbound id and the result's iflow technical name; for any other object
     * type the inbound id alone is enough.
     */
    private boolean isMarkTestRunAsFailed(TestRun testRun, TestRunResult testRunResult, String inboundMessageId) {
        IntegrationObject testIntegrationObject = testRun.getTestIntegrationObject();

        return testRun.isHasMessageRunsHavingSentWithErrorStatus() || inboundMessageId != null && (
            isNotChainAndInboundMessageIdWasPolledAtLeastOnce(testRun, testIntegrationObject, inboundMessageId) ||
                isChainAndInboundMessageIdWasPolledAtLeastOneForCorrespondingIflow(testRun, testRunResult, testIntegrationObject, inboundMessageId)
        );
    }

    /**
     * Checks only the inbound ids of the run's recorded polling data; the iflow of each entry is
     * ignored.
     */
    private boolean isNotChainAndInboundMessageIdWasPolledAtLeastOnce(
        TestRun testRun, IntegrationObject testIntegrationObject, String inboundMessageId
    ) {
        Set<String> inboundMessageIdsForWhichAtLeastOnePollingWasDone = testRun.getDeserializedAdditionalData().getTestRunPollingRuntimeDataSet().stream()
            .map(TestRunPollingRuntimeData::getInboundMessageId)
            .collect(Collectors.toSet());

        return testIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN &&
            inboundMessageIdsForWhichAtLeastOnePollingWasDone.contains(inboundMessageId);
    }

    private boolean isChainAndInboundMessageIdWasPolledAtLeastOneForCorrespondingIflow(
        TestRun testRun, TestRunResult testRunResult, IntegrationObject testIntegrationObject, String inboundMessageId
    ) {
        // Builds a probe from the inbound id and the result's iflow technical name; the lookup
        // below then depends on how TestRunPollingRuntimeData compares with equals and hashCode.
        TestRunPollingRuntimeData testRunPollingRuntimeData = new TestRunPollingRuntimeData(
            inboundMessageId,
            testRunResult.getDeserializedAdditionalData().getIflowTechnicalName()
        );

        return testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN &&
            testRun.getDeserializedAdditionalData().getTestRunPollingRuntimeDataSet().contains(testRunPollingRuntimeData);
    }

    /**
     * Sets the run duration from its results: a sum for exactly-once processing types, since those
     * results run one after another, and the longest single result otherwise. Example: durations
     * 100, 250 and 50 give 400 for EXACTLY_ONCE or EXACTLY_ONCE_IN_ORDER and 250 for any other
     * processing type; a run with no results gets 0.
     */
    private void calculateRunDuration(TestRun testRun) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        if (CollectionUtils.isNotEmpty(testRun.getTestRunResults())) {
            if (testRunAdditionalData.getTestCaseProcessingType().equals(ProcessingType.EXACTLY_ONCE) ||
                testRunAdditionalData.getTestCaseProcessingType().equals(ProcessingType.EXACTLY_ONCE_IN_ORDER)) {

                int totalDuration = 0;
                for (TestRunResult runResult : testRun.getTestRunResults()) {
                    totalDuration += runResult.getDuration();
                }
                testRun.setDuration(totalDuration);
            } else {
                // Collections.max is only reached with a non-empty list, which the check above
                // guarantees.
                testRun.setDuration(Collections.max(testRun.getTestRunResults(), Comparator.comparingInt(TestRunResult::getDuration)).getDuration());
            }
        } else {
            testRun.setDuration(0);
        }
    }

    /**
     * The item starts with no origin message id before fill; the result is assigned the UNEXPECTED
     * status it was selected by, and the item gets the same status.
     */
    private ReceivedReportEntryItem generateUnexpectedResultItem(Message originInboundMessage, TestRunResult runResult) {
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        ReportEntryItem.fill(receivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(TestRunResultStatus.UNEXPECTED);
        receivedReportEntryItem.setTestRunResultStatus(TestRunResultStatus.UNEXPECTED);
        return receivedReportEntryItem;
    }

    /**
     * Copies the expected message id as origin before fill, then assigns NOT_COMPARED to both the
     * result and the item.
     */
    private ReceivedReportEntryItem generateNotComparedResultItem(Message originInboundMessage, TestRunResult runResult) {
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(runResult.getExpectedMessageId());
        ReportEntryItem.fill(receivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(TestRunResultStatus.NOT_COMPARED);
        receivedReportEntryItem.setTestRunResultStatus(TestRunResultStatus.NOT_COMPARED);
        return receivedReportEntryItem;
    }

    /**
     * Not-received items carry no result status of their own; only the run result is assigned
     * NOT_RECEIVED.
     */
    private NotReceivedReportEntryItem generateNotReceivedResultItem(Message originInboundMessage, TestRunResult runResult) {
        NotReceivedReportEntryItem notReceivedReportEntryItem = new NotReceivedReportEntryItem();
        notReceivedReportEntryItem.setOriginMessageId(runResult.getExpectedMessageId());
        ReportEntryItem.fill(notReceivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        return notReceivedReportEntryItem;
    }

    /**
     * Same pattern as the not-compared case, with RECEIVED assigned to both the result and the
     * item.
     */
    private ReceivedReportEntryItem generateReceivedResultItem(Message originInboundMessage, TestRunResult runResult) {
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(runResult.getExpectedMessageId());
        ReportEntryItem.fill(receivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(TestRunResultStatus.RECEIVED);
        receivedReportEntryItem.setTestRunResultStatus(TestRunResultStatus.RECEIVED);
        return receivedReportEntryItem;
    }

}
