/*
 * Serves the REST endpoints for test suite runs: reading the latest or a given run with
 * per-test-run statistics, searching runs, downloading stored or generated reports, deleting runs,
 * exporting a run to PIT and resending unsent messages. Each handler first resolves the caller's
 * organization id through UserService and passes it to the service or DAO call, so every lookup is
 * scoped to that organization. The injected collaborators are final and set once by the Lombok
 * constructor; the controller keeps no mutable state of its own. Resending is the only path that
 * leaves this class asynchronously, by handing ids to an Apache Camel route.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.testing.template.application.TestingTemplateRunService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/testing-template-run")
@RequiredArgsConstructor
public class TestingTemplateRunController {

    private final TestingTemplateRunService testingTemplateRunService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserService userService;
    private final LicenseService licenseService;
    private final RuntimeStatisticsService runtimeStatisticsService;
    /**
     * Used only by resendMessages, to pass test run ids and control headers to a direct Camel
     * endpoint.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Returns the most recent run of the given testing template for the caller's organization,
     * with an exportToPitIsAvailable flag beside the data.
     */
    @GetMapping(value = "/{id}/last-result", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastTestingTemplateRunByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        log.debug("GET /api/testing-template-run/{}/last-result", testingTemplateId);
        String organizationId = userService.retrieveOrganizationId();
        // Starts true and is cleared only when the license check throws, so an expired testing
        // license does not block this read; it only marks export to PIT as unavailable in the
        // response.
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getLastTestingTemplateRunByTestingTemplateId(testingTemplateId, organizationId, true, false);
        // Statistics are fetched only when there are test runs to enrich; a missing run is still
        // returned, as null data, without a statistics lookup.
        if (testingTemplateRun != null && CollectionUtils.isNotEmpty(testingTemplateRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            // The return value is not used, so statistics reach the response only through changes
            // made to the test runs passed in, which belong to the same object returned below.
            TestRunStatistics.enrichTestRunsWithStatistics(testingTemplateRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create()
            .data(testingTemplateRun)
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    /**
     * Same enrichment as the last-result endpoint, but the run is looked up by its own id and no
     * license flag is added.
     */
    @GetMapping(value = "/{id}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingSuiteRunByTestingSuiteId(@PathVariable("id") String testingSuiteRunId) {
        log.debug("GET /api/testing-template-run/{}", testingSuiteRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRun testSuiteRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(testingSuiteRunId, organizationId);
        if (testSuiteRun != null && CollectionUtils.isNotEmpty(testSuiteRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(testSuiteRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create()
            .data(testSuiteRun);
    }

    /**
     * Converts the request body into search criteria bound to the caller's organization. The
     * license check only sets the export flag here, and hasAtLeastOneProTestRun is always reported
     * as the string "true".
     */
    @PostMapping(value = "/search", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplateRuns(@RequestBody TestSuiteRunsSearchRequestV1 testingTemplateRunsRequest) {
        log.debug("GET /api/testing-template-run/search, Request body: {}", testingTemplateRunsRequest);
        String organizationId = userService.retrieveOrganizationId();
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }

        return ResponseDto.create()
            .data(testingTemplateRunService.getTestingTemplateRuns(
                testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(userService.retrieveOrganizationId()),
                false
            ))
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable))
            .customProperty("hasAtLeastOneProTestRun", "true");
    }

    /**
     * Returns a stored report file. The run is loaded for the caller's organization, then the blob
     * named by its excel report id is read in decompressed form and its payload is sent as an
     * attachment.
     */
    @GetMapping(value = "/report/{testingTemplateRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(@PathVariable("testingTemplateRunId") String testingTemplateRunId, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/testing-template-run/report/{}/download", testingTemplateRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(testingTemplateRunId, organizationId);
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(testingTemplateRun.getExcelReportId(), testingTemplateRun.getOrganizationId());
        // Excel reports always get the xlsx extension; any other report type takes the extension
        // stored in the blob's additional data. For a run titled Weekly with an excel report, the
        // file name is Weekly.xlsx.
        String extension = testingTemplateRun.getReportType().equals(TestingReportType.EXCEL_REPORT) ? "xlsx" : payloadEntry.getDeserializedAdditionalData().getExtension();
        String headerKey = "Content-Disposition";
        // The file name is quoted in the header so that titles with spaces stay one file name.
        String headerValue = String.format("attachment; filename=\"%s.%s\"", testingTemplateRun.getEntityTitle(), extension);
        httpServletResponse.setHeader(headerKey, headerValue);
        return payloadEntry.getPayload();
    }

    @PostMapping(value = "/diff-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(@RequestBody List<String> testingTemplateRunIds, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/diff-report, request body: {}", testingTemplateRunIds);
        byte[] diffReport = testingTemplateRunService.buildDiffReport(testingTemplateRunIds, userService.retrieveOrganizationId());
        // The pattern gives a 15-character stamp, date digits, a dash, then time digits, in the
        // default time zone, so downloads made in different seconds get distinct names.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-diff-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    /**
     * Works like the diff report endpoint; only the service call and the file name prefix differ.
     */
    @PostMapping(value = "/processed-messages-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(@RequestBody List<String> testingTemplateRunIds, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/processed-messages-report, request body: {}", testingTemplateRunIds);
        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(testingTemplateRunIds, userService.retrieveOrganizationId());
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-processed-messages-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }

    /**
     * Lets the client check a selection of runs before requesting a report download; the service
     * result is passed back as data unchanged.
     */
    @PostMapping(value = "/report/check", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkBeforeBuildingReport(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("GET /api/testing-template-run/report/check, request body: {}", testingTemplateRunIds);
        String organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create()
            .data(testingTemplateRunService.checkBeforeBuildingReport(testingTemplateRunIds, organizationId));
    }

    /**
     * Limited by Secured to the IRTAdmin and IRTManager roles. The reply is a fixed success
     * message, so any failure reaches the client only as an exception from the service.
     */
    @DeleteMapping(value = "/delete", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplateRuns(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("DELETE /api/testing-template-run/delete, Request body: {}", testingTemplateRunIds);
        testingTemplateRunService.delete(testingTemplateRunIds, userService.retrieveOrganizationId(), true);
        return ResponseDto.create()
            .message("Test Suite Runs were successfully deleted!");
    }

    /**
     * Unlike the read endpoints, a LicenseException is not caught here and propagates to the
     * caller; on success the reply names the test case the service created.
     */
    @PostMapping(value = "/{id}/export-to-pit", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto exportToPit(@PathVariable("id") String testingTemplateRunId) throws LicenseException {
        log.debug("/api/testing-template-run/{}/export-to-pit", testingTemplateRunId);
        String testCaseName = testingTemplateRunService.createTestCaseInPit(testingTemplateRunId, userService.retrieveOrganizationId());

        return ResponseDto.create()
            .message(String.format("Test Case with name %s was created in PIT", testCaseName));
    }

    /**
     * Resends messages for the given suite runs through a Camel route; disableAutomaticPolling
     * arrives as a string and is turned into a boolean header.
     */
    @PostMapping(value = "/resend-messages", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                      @RequestBody Set<String> testSuiteRunIds) {
        log.debug("POST /api/testing-template-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testSuiteRunIds);
        String organizationId = userService.retrieveOrganizationId();

        // Only test runs that are not finished are resent; if the service finds none, nothing is
        // sent to the route and the reply says so.
        List<String> testRunIds = testingTemplateRunService.getUnfinishedTestRunIds(organizationId, testSuiteRunIds);
        String message;
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            // These headers travel with the id list to the route; the organization id is repeated
            // here because the route receives only ids in the body.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("resendingMessages", true);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
            // as "yes" or "1" leaves automatic polling enabled.
            headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));

            // Sent to a direct endpoint; if the exchange fails, Camel raises an exception from
            // this call, so the success message is set only after it returns normally.
            producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testRunIds, headers);
            message = "Not sent messages were successfully sent";
        } else {
            message = "Not sent messages weren't found";
        }

        return ResponseDto.create().message(message);
    }
}
