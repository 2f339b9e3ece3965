/*
 * Builds and stores the consolidated report for a test suite run, which combines the reports of
 * its individual test runs. A poller first calls fetchAndFilterChangedTestingTemplateReportIds to
 * get the suite run ids worth rebuilding, then calls buildReport for each id. buildReport loads
 * the suite run with its test runs and template, recomputes status counts, and waits until every
 * test run has its own report. It then produces either an xlsx workbook or a zip of merged CSV
 * files and saves it as a blob linked to the suite run, plus an audit entry. buildExcelReport
 * renders the workbook on demand and returns its bytes without saving anything.
 */
package com.garravan.irt.testing.template.application;

import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateReportGenerationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.report.BatchReportBuilder;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.DatabaseChangeLogDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.service.ProgressInformationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class TestingTemplateReportGenerationService implements TestingTemplateReportGenerationServiceFacade {

    /**
     * Read only in innerBuildExcelReport, to look up the organization's enableSuccessfulMsg
     * switch.
     */
    private final PropertyMapper propertyMapper;

    private final TestingTemplateRunMapper testingTemplateRunMapper;

    private final TestingTemplateMapper testingTemplateMapper;

    /**
     * Reads comparison-result blobs for the Excel builder and inserts or updates the finished
     * report blob in buildReport.
     */
    private final BlobStoreEntryMapper blobStoreEntryMapper;

    /**
     * Used only when an empty suite run is deleted, to remove its mapping configuration entry as
     * well.
     */
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;

    private final TestRunResultDao testRunResultDao;

    private final TestRunDao testRunDao;

    private final TestingTemplateRunDao testingTemplateRunDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Used only by initShouldBeSentByEmailFlag, to find when a named database change set was
     * executed.
     */
    private final DatabaseChangeLogDao databaseChangeLogDao;

    private final AuditService auditService;

    /**
     * Tells which suite runs still have work in flight, so their reports are not rebuilt halfway.
     */
    private final ProgressInformationService progressInformationService;

    /**
     * The xlsx workbook from the classpath, handed to BatchReportBuilder as the layout that the
     * Excel report is filled into.
     */
    private final Resource testingTemplateRunReportTemplateSource;

    /**
     * Value of the report.url property, passed to the Excel builder as its context URL.
     */
    private final String urlForExcelReport;

    public TestingTemplateReportGenerationService(PropertyMapper propertyMapper,
                                                  TestingTemplateRunMapper testingTemplateRunMapper,
                                                  TestingTemplateMapper testingTemplateMapper,
                                                  BlobStoreEntryMapper blobStoreEntryMapper,
                                                  ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
                                                  TestRunResultDao testRunResultDao,
                                                  TestRunDao testRunDao,
                                                  TestingTemplateRunDao testingTemplateRunDao,
                                                  BlobStoreEntryDao blobStoreEntryDao,
                                                  DatabaseChangeLogDao databaseChangeLogDao,
                                                  AuditService auditService,
                                                  ProgressInformationService progressInformationService,
                                                  @Value("classpath:TestingTemplateRunReportTemplate.xlsx") Resource testingTemplateRunReportTemplateSource,
                                                  @Value("${report.url}") String urlForExcelReport) {
        this.propertyMapper = propertyMapper;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.testingTemplateMapper = testingTemplateMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.externalConfigurationStoreEntryMapper = externalConfigurationStoreEntryMapper;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.databaseChangeLogDao = databaseChangeLogDao;
        this.auditService = auditService;
        this.progressInformationService = progressInformationService;
        this.testingTemplateRunReportTemplateSource = testingTemplateRunReportTemplateSource;
        this.urlForExcelReport = urlForExcelReport;
    }

    /**
     * Returns the suite run ids of the organization whose reports are worth rebuilding now, in the
     * order the mapper returned them.
     */
    @Override
    public List<String> fetchAndFilterChangedTestingTemplateReportIds(
        final List<String> filter,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#fetchAndFilterChangedTestingTemplateReportIds(List<String> filter, String organizationId): {}, {}", filter, organizationId);
        // Starting set: suite runs the mapper reports as changed for this organization. The list
        // is narrowed in place further down and returned as is.
        List<String> testingTemplateRunIdsToCheckForReportGeneration = testingTemplateRunMapper.selectChangedReportIdsByOrganizationId(organizationId);
        // Nothing changed, so the same empty or null result goes straight back without querying
        // progress state.
        if (CollectionUtils.isEmpty(testingTemplateRunIdsToCheckForReportGeneration)) {
            return testingTemplateRunIdsToCheckForReportGeneration;
        }
        // Suite runs whose test runs are still being polled would give a partial report, so they
        // are collected here for exclusion.
        Set<String> testingTemplateRunIdsBeingPolledRightNow = progressInformationService.filterTestingTemplateRunIdsWhichHaveTestRunsBeingPolledRightNow(
            new HashSet<>(testingTemplateRunIdsToCheckForReportGeneration),
            organizationId
        );
        // Test runs waiting for or busy with their own report generation are mapped to their suite
        // run ids, and those suite runs are held back too.
        Set<String> testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt = progressInformationService.getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(organizationId);
        Set<String> testingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithIt = testRunDao.selectTestSuiteRunIdsByTestRunIdsAndFilterNullValues(new ArrayList<>(testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt));
        // CollectionUtils.filter drops every id for which the predicate is false and mutates the
        // list itself. An empty or null filter puts no limit on ids. For example, changed ids [a,
        // b, c], filter [a, b] and b being polled leave [a].
        CollectionUtils.filter(
            testingTemplateRunIdsToCheckForReportGeneration,
            testingTemplateRunId -> (CollectionUtils.isEmpty(filter) || filter.contains(testingTemplateRunId))
                && !testingTemplateRunIdsBeingPolledRightNow.contains(testingTemplateRunId)
                && !testingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithIt.contains(testingTemplateRunId)
        );
        return testingTemplateRunIdsToCheckForReportGeneration;
    }

    /**
     * Recomputes counts and status for one suite run and, once every test run has a report, builds
     * and saves the combined report in the same transaction as the audit entry.
     */
    @Override
    @Transactional
    public void buildReport(String testingTemplateRunId, @Header("organizationId") String organizationId) {
        log.debug("#buildReport(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        // An unknown id, or one belonging to another organization, is only logged and nothing is
        // changed.
        if (testingTemplateRun == null) {
            log.error("Test suite report with id {} not found!", testingTemplateRunId);
            return;
        }
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        // Loads all test runs of this suite run. The false flag is the batch-mode argument that
        // buildExcelReport passes through from its caller.
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        testingTemplateRun.setTestRuns(testRuns);
        TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());
        testingTemplateRun.setTestingTemplate(testingTemplate);
        log.debug("#{}: Processing report {} for test suite {}", Thread.currentThread().getId(), testingTemplateRun.getId(), testingTemplateRun.getTestingTemplate().getTitle());
        // A suite run with no test runs has nothing to report, so it is removed with its mapping
        // configuration entry instead.
        if (CollectionUtils.isEmpty(testRuns)) {
            log.warn("Test suite run {} of test suite  {}({}) doesn't have any test runs and will be deleted.",
                testingTemplateRun.getId(), testingTemplate.getTitle(), testingTemplate.getId());
            testingTemplateRunDao.deleteByIds(Collections.singletonList(testingTemplateRun.getId()), false);
            if (testingTemplateRun.getMappingConfigurationId() != null) {
                externalConfigurationStoreEntryMapper.deleteByIds(Collections.singletonList(testingTemplateRun.getMappingConfigurationId()));
            }
            return;
        }
        // Groups test runs by status. The lookups below default to an empty list, so a status that
        // does not occur counts as zero.
        Map<TestRunStatus, List<TestRun>> resultStatistics = Utils.buildMultiValueMapFromList(testRuns, TestRun::getStatus, TestRun::getSelf);
        int successfulCount = MapUtils.getObject(resultStatistics, TestRunStatus.SUCCESS, new ArrayList<>()).size();
        int erroredCount = MapUtils.getObject(resultStatistics, TestRunStatus.ERROR, new ArrayList<>()).size();
        int notComparedCount = MapUtils.getObject(resultStatistics, TestRunStatus.NOT_COMPARED, new ArrayList<>()).size();
        int unfinishedCount = MapUtils.getObject(resultStatistics, TestRunStatus.UNFINISHED, new ArrayList<>()).size();
        int failedCount = MapUtils.getObject(resultStatistics, TestRunStatus.FAILED, new ArrayList<>()).size();
        int timeoutElapsedCount = MapUtils.getObject(resultStatistics, TestRunStatus.TIMEOUT_ELAPSED, new ArrayList<>()).size();
        testingTemplateRun.setSuccessfulCount(successfulCount);
        testingTemplateRun.setErroredCount(erroredCount);
        testingTemplateRun.setNotComparedCount(notComparedCount);
        testingTemplateRun.setUnfinishedCount(unfinishedCount);
        testingTemplateRun.setFailedCount(failedCount);
        testingTemplateRun.setTimeoutElapsedCount(timeoutElapsedCount);
        // The total is the sum of the six counted statuses only. A run with any other status is
        // left out of every count.
        testingTemplateRun.setTotalRunsCount(successfulCount + notComparedCount + erroredCount + unfinishedCount + failedCount + timeoutElapsedCount);
        // As long as any test run has no report id of its own, the method stops here. The counts
        // set above then stay in memory only, because the update below is never reached.
        if (isUnfinishedReport(testRuns)) {
            log.debug("#{}: Report {} is not finished!", Thread.currentThread().getId(), testingTemplateRun.getId());
            return;
        }
        initShouldBeSentByEmailFlag(testingTemplateRun, testingTemplate);
        testingTemplateRun.setLastReportBuildDate(new Date());
        // Each rebuild clears the sent flag, so a freshly built report counts as not yet emailed.
        testingTemplateRun.setSentByEmail(false);
        // The first nonzero count in this order wins: UNFINISHED, FAILED, TIMEOUT_ELAPSED,
        // NOT_COMPARED, ERROR, SUCCESS. For example, 3 successful, 1 errored and 1 not-compared
        // run give NOT_COMPARED with a total of 5. If no count is nonzero, the previous status is
        // kept.
        if (unfinishedCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.UNFINISHED);
        } else if (failedCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.FAILED);
        } else if (timeoutElapsedCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.TIMEOUT_ELAPSED);
        } else if (notComparedCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.NOT_COMPARED);
        } else if (erroredCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.ERROR);
        } else if (successfulCount > 0) {
            testingTemplateRun.setResultStatus(TestRunStatus.SUCCESS);
        }
        try {
            BlobStoreEntry reportEntry;
            // The suite run's report type selects the format. Every type other than
            // BUNDLED_CSV_REPORT gets the Excel workbook.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                reportEntry = innerBuildBundledCsvReport(organizationId, testingTemplateRun);
            } else {
                reportEntry = innerBuildExcelReport(organizationId, testingTemplateRun);
            }
            // A null entry means the CSV bundle could not start yet, so the suite run is not
            // updated in this pass.
            if (reportEntry == null) {
                return;
            }
            // An existing report blob is overwritten under the same id, so the suite run keeps
            // pointing at one blob across rebuilds. Otherwise the new entry's id is copied onto
            // the suite run before the insert.
            if (testingTemplateRun.getExcelReportId() != null) {
                reportEntry.setId(testingTemplateRun.getExcelReportId());
                blobStoreEntryMapper.update(reportEntry);
            } else {
                testingTemplateRun.setExcelReportId(reportEntry.getId());
                blobStoreEntryMapper.insert(reportEntry);
            }
            testingTemplateRunMapper.update(testingTemplateRun);
            // The change is audited as done by SYSTEM and linked to this suite run, and it is
            // saved in the current transaction so that it commits together with the report.
            AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, "Test Suite Run was changed: report was built", organizationId);
            AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
            auditService.saveInTheSameTransaction(testingTemplateRunAuditEntry);
        } catch (Exception ex) {
            log.error(String.format("Error occurred while building excel report for test suite run %s: %s\n", testingTemplateRun, ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Builds the Excel workbook for a suite run on request and returns its raw xlsx bytes. It does
     * not recompute counts or persist anything.
     */
    @Override
    public byte[] buildExcelReport(String testingTemplateRunId, String organizationId, boolean batchMode) {
        log.debug("#buildExcelReport(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        // Returns null instead of throwing when the suite run is missing for this organization.
        if (testingTemplateRun == null) {
            log.error("Test suite report with id {} not found!", testingTemplateRunId);
            return null;
        }
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        testingTemplateRun.setTestRuns(testRuns);
        TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());
        testingTemplateRun.setTestingTemplate(testingTemplate);
        BlobStoreEntry reportEntry = innerBuildExcelReport(organizationId, testingTemplateRun);
        if (reportEntry == null) {
            return null;
        }
        // The stored payload is compressed by innerBuildExcelReport, so it is decompressed here to
        // hand back plain xlsx bytes.
        return reportEntry.getDecompressedPayload();
    }

    /**
     * Attaches every test run's results, renders the workbook, and wraps it in a compressed
     * EXCEL_REPORT blob entry that is not yet saved. It expects the test runs and template already
     * set on the suite run.
     */
    private BlobStoreEntry innerBuildExcelReport(String organizationId, TestingTemplateRun testingTemplateRun) {
        TestingTemplate testingTemplate = testingTemplateRun.getTestingTemplate();
        // The switch is looked up with the template's organization id, not the organizationId
        // argument.
        Property successfulMessagesInReportProperty = propertyMapper.getByOrganizationIdAndName(
            testingTemplate.getOrganizationId(),
            "enableSuccessfulMsg"
        );
        // Only a property whose value parses as true, case-insensitively, turns successful
        // messages on. A missing property or any other value leaves them off.
        boolean showSuccessfulMessages = successfulMessagesInReportProperty != null && Boolean.parseBoolean(successfulMessagesInReportProperty.getValue());
        List<TestRun> testRuns = testingTemplateRun.getTestRuns();
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        // Results for all test runs are fetched with one search and grouped by test run id,
        // instead of one query per run.
        testRunResultSearchCriteria.setTestRunIds(Utils.getValuesList(testRuns, AbstractEntity::getId));
        Map<String, List<TestRunResult>> testRunIdToTestRunResultsMap = Utils.buildMultiValueMapFromList(
            testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false),
            TestRunResult::getTestRunId,
            TestRunResult::getSelf
        );
        // Runs without results get an empty list, so the builder never sees a null result list.
        testRuns.forEach(testRun -> testRun.setTestRunResults(MapUtils.getObject(testRunIdToTestRunResultsMap, testRun.getId(), new ArrayList<>())));
        ByteArrayOutputStream baos = null;
        BlobStoreEntry excelReportEntry;
        try {
            baos = new ByteArrayOutputStream();
            BatchReportBuilder.init(testingTemplateRun, testRuns)
                .contextUrl(urlForExcelReport)
                .showSuccessfulMessages(showSuccessfulMessages)
                .template(testingTemplateRunReportTemplateSource)
                .receivedEntryFetcher(
                    comparisonResultId -> {
                        try {
                            return TestRunResult.deserializeCompareResult(
                                ZipUtils.decompress(blobStoreEntryMapper.getById(comparisonResultId).getPayload())
                            );
                        } catch (IOException deserializationException) {
                            String errorMsg = String.format("Error occurred while fetching and deserializing comparison result by id %s: %s", comparisonResultId, ExceptionUtils.getMessage(deserializationException));
                            log.error(errorMsg, deserializationException);
                            throw new ApplicationException(errorMsg, deserializationException);
                        }
                    }
                )
                .build(baos);
            excelReportEntry = new BlobStoreEntry();
            excelReportEntry.setOrganizationId(organizationId);
            excelReportEntry.setEntryType(BlobStoreEntryType.EXCEL_REPORT);
            // setPayload must come before compress, because compress works on the payload already
            // set. Creation date and the xlsx extension are recorded in the entry's additional
            // data.
            excelReportEntry.setPayload(baos.toByteArray());
            excelReportEntry.compress();
            excelReportEntry.setCreationDate(new Date());
            excelReportEntry.getDeserializedAdditionalData().setExtension("xlsx");
            // The extension is written into the additional data object, and it only becomes part
            // of the entry once serialized here.
            excelReportEntry.serializeAdditionalData();
        } catch (Exception ex) {
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(baos);
        }
        return excelReportEntry;
    }

    /**
     * Merges the per-test-run CSV bundles into one three-file zip for the suite run and returns it
     * as an uncompressed BUNDLED_CSV_REPORT entry that is not yet saved.
     */
    private BlobStoreEntry innerBuildBundledCsvReport(String organizationId, TestingTemplateRun testingTemplateRun) {
        // Precondition: every test run must have a report id, and its report type must be
        // BUNDLED_CSV_REPORT. If one does not, null is returned and buildReport saves nothing.
        for (TestRun testRun : testingTemplateRun.getTestRuns()) {
            if (testRun.getExcelReportId() == null || !TestingReportType.BUNDLED_CSV_REPORT.equals(testRun.getReportType())) {
                log.info("Bundled csv report wasn't started building because one or more test runs don't have a bundled csv report");
                return null;
            }
        }
        List<ConsolidatedTestRunMetaDataReportItem> testRunMetaDataReportItems = new ArrayList<>();
        List<ConsolidatedDiffReportItem> diffReportItems = new ArrayList<>();
        List<ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new ArrayList<>();
        ByteArrayInputStream bais = null;
        ZipInputStream zipIn = null;
        StringBuilder processedTestRunMetaDataReport;
        StringBuilder diffReport;
        StringBuilder processedMessagesReport;
        try {
            for (TestRun testRun : testingTemplateRun.getTestRuns()) {
                // A listed report id whose blob is missing aborts the whole bundle with an
                // ApplicationException.
                BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(testRun.getExcelReportId(), organizationId, false);
                if (report == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", testRun.getExcelReportId()));
                }
                bais = new ByteArrayInputStream(report.getPayload());
                zipIn = new ZipInputStream(bais);
                // Each stored bundle is read as a zip. IOUtils.toString reads the current entry
                // through to its end, and the entry name selects the parser.
                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {
                    String sourceFileName = sourceEntry.getName();
                    String file = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    switch (sourceFileName) {
                        case "test-run-metadata.csv" -> testRunMetaDataReportItems.addAll(CsvUtils.getConsolidatedTestRunMetaDataReportItemsFromFile(file));
                        case "diff-report.csv" -> diffReportItems.addAll(CsvUtils.getConsolidatedDiffReportItemsFromFile(file));
                        case "processed-messages-report.csv" -> processedMessagesReportItems.addAll(CsvUtils.getConsolidatedProcessedMessagesReportItemsFromFile(file));
                        // Only the three known CSV names are accepted. Any other entry aborts the
                        // whole bundle.
                        default -> throw new ApplicationException("Unexpected file name " + sourceFileName);
                    }
                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }
            }
            // Items gathered from all test runs are merged by CsvUtils before sorting and writing,
            // so that each row is consolidated across runs.
            diffReportItems = CsvUtils.mergeDiffReportItems(diffReportItems);
            processedMessagesReportItems = CsvUtils.mergeProcessedMessagesReportItems(processedMessagesReportItems);
            // Every merged diff row is tagged with this suite's template title, which fills the
            // Affected Test Suites column.
            for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItems) {
                consolidatedDiffReportItem.getAffectedTestSuiteTitles().add(testingTemplateRun.getTestingTemplate().getTitle());
            }
            // Metadata rows are ordered by their key, so the file layout does not depend on the
            // order in which test runs were read.
            testRunMetaDataReportItems.sort(Comparator.comparing(ConsolidatedTestRunMetaDataReportItem::getKey));
            // The first line is a spreadsheet hint that names ; as the delimiter. The data rows
            // below are also joined with ;.
            processedTestRunMetaDataReport = new StringBuilder("sep=;\n");
            processedTestRunMetaDataReport.append("Test Object information").append(";")
                .append("Report date").append(";")
                .append("Run by").append(";")
                .append("Test case type").append(";")
                .append("Run duration (ms)").append(";")
                .append("Item ignore expressions").append(";")
                .append("Property ignore expressions").append(";")
                .append("Message").append(";")
                .append("Partner").append(";")
                .append("Status").append(";")
                .append("Tested messages count").append(";")
                .append("Successful messages count").append(";")
                .append("Failed messages count").append(";")
                .append("Not received messages count").append(";")
                .append("Unexpected messages count").append(";")
                .append("Not compared messages count").append(";")
                .append("\n");
            // The pattern uses a 12-hour clock with an AM/PM marker, so 14:05 prints as 02:05 PM.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");
            for (ConsolidatedTestRunMetaDataReportItem consolidatedTestRunMetaDataReportItem : testRunMetaDataReportItems) {
                processedTestRunMetaDataReport.append(
                    StringUtils.join(
                        consolidatedTestRunMetaDataReportItem.getFieldValuesList(dateFormat, true),
                        ";"
                    )
                );
                processedTestRunMetaDataReport.append("\n");
            }
            // Diff rows sort by message, then partner, with null first for both, then by old
            // value.
            diffReportItems.sort(
                Comparator.comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ConsolidatedDiffReportItem::getOldValue)
            );
            // The header holds eight columns, and it must keep matching the order of the fields in
            // getFieldValuesList.
            diffReport = new StringBuilder("sep=;\n");
            diffReport.append("Message").append(";")
                .append("Partner").append(";")
                .append("Diff State").append(";")
                .append("Old Value").append(";")
                .append("New Value").append(";")
                .append("Affected Test Suites").append(";")
                .append("Affected Messages count").append(";")
                .append("Related Test Run Ids").append("\n");
            for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItems) {
                diffReport.append(
                    StringUtils.join(
                        consolidatedDiffReportItem.getFieldValuesList(true),
                        ";"
                    )
                );
                diffReport.append("\n");
            }
            // Processed-message rows sort by message, then partner, with null first for both.
            processedMessagesReportItems.sort(
                Comparator.comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
            );
            processedMessagesReport = new StringBuilder("sep=;\n");
            processedMessagesReport.append("Message").append(";")
                .append("Partner").append(";")
                .append("Count of processed inbound messages").append(";")
                .append("Count of results compared with SUCCESS status").append(";")
                .append("Count of results compared with ERROR status").append(";")
                .append("Count of results with UNEXPECTED status").append(";")
                .append("Count of results with NOT COMPARED status").append(";")
                .append("Count of results with UNFINISHED status").append("\n");
            for (ConsolidatedProcessedMessagesReportItem consolidatedReportItem : processedMessagesReportItems) {
                processedMessagesReport.append(
                    StringUtils.join(
                        consolidatedReportItem.getFieldValuesList(true),
                        ";"
                    )
                );
                processedMessagesReport.append("\n");
            }
        } catch (Exception ex) {
            throw new ApplicationException(String.format(
                "Error occurred while building bundled csv report for test suite run %s (testing suite id: %s): %s",
                testingTemplateRun.getId(), testingTemplateRun.getTestingTemplateId(), ex.getMessage()), ex
            );
        } finally {
            IOUtils.closeQuietly(zipIn);
            IOUtils.closeQuietly(bais);
        }
        // The output zip reuses the three entry names the input bundles use, so the combined
        // bundle has the same layout as a per-test-run bundle.
        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        BlobStoreEntry reportEntry = null;
        try {
            baos = new ByteArrayOutputStream();
            zipOut = new ZipOutputStream(baos);
            zipOut.putNextEntry(new ZipEntry("test-run-metadata.csv"));
            zipOut.write(processedTestRunMetaDataReport.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
            zipOut.putNextEntry(new ZipEntry("diff-report.csv"));
            zipOut.write((diffReport.toString()).getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
            zipOut.putNextEntry(new ZipEntry("processed-messages-report.csv"));
            zipOut.write((processedMessagesReport.toString()).getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
            // finish writes the zip's closing directory before the bytes are taken, because
            // without it the archive would be incomplete.
            zipOut.finish();
            reportEntry = new BlobStoreEntry();
            reportEntry.setOrganizationId(organizationId);
            reportEntry.setEntryType(BlobStoreEntryType.BUNDLED_CSV_REPORT);
            // Unlike the Excel entry, this payload is stored without calling compress. It is
            // tagged with the zip extension.
            reportEntry.setPayload(baos.toByteArray());
            reportEntry.setCreationDate(new Date());
            reportEntry.getDeserializedAdditionalData().setExtension("zip");
            reportEntry.serializeAdditionalData();
        } catch (Exception ex) {
            log.error("Error occurred while building bundled cs report.\n", ex);
            throw new ApplicationException("Error occurred while building bundled cs report: " + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }
        return reportEntry;
    }

    /**
     * True as soon as any test run has a null, empty or whitespace-only report id. An empty list
     * gives false.
     */
    private boolean isUnfinishedReport(List<TestRun> testRuns) {
        for (TestRun testRun : testRuns) {
            if (StringUtils.isBlank(testRun.getExcelReportId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag starts from the template's email setting. If that is on, it is limited by the
     * execution time of the change set with id init_result_status_column.
     */
    private void initShouldBeSentByEmailFlag(TestingTemplateRun testingTemplateRun, TestingTemplate testingTemplate) {
        testingTemplateRun.setShouldBeSentByEmail(testingTemplate.isEmailNotification());
        if (testingTemplateRun.isShouldBeSentByEmail()) {
            Date dateExecuted = databaseChangeLogDao.getDateExecutedById("init_result_status_column");
            // When that change set has no recorded execution time, the template's setting is kept
            // unchanged.
            if (dateExecuted != null) {
                // The cutoff is one day before the change set ran, and only runs strictly after it
                // keep the flag. A run 12 hours before execution keeps it, while a run 2 days
                // before loses it.
                Date release2505InstallationDateMinusOneDay = DateUtils.addDays(dateExecuted, -1);
                testingTemplateRun.setShouldBeSentByEmail(testingTemplateRun.getRunDate().after(release2505InstallationDateMinusOneDay));
            }
        }
    }

}
