/*
 * Exposes POST endpoints under /api/csv-export that each turn a request body, path id or query
 * flag into export input, call CsvReportService for the CSV bytes, and return those bytes as the
 * response body. All endpoints except message-processing-logs read the caller's organization id
 * from UserService. They hand it to the service either inside a filter built by the request object
 * or as a separate argument. Each endpoint then calls setContentDispositionHeader, so the client
 * saves the body as a timestamped .csv file whose base name is chosen by that endpoint.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.request.MonitoredMessageFilterRequest;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestSuitesSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.request.TestSuiteFilterRequest;
import com.garravan.irt.service.CsvReportService;
import com.garravan.irt.service.UserService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates the logger and a constructor over the two final fields, which Spring uses to
 * inject both services. Every mapping below declares consumes JSON, so clients must send
 * Content-Type application/json even where no body is read; otherwise Spring rejects the request
 * before the method runs.
 */
@Slf4j
@RestController
@RequestMapping("/api/csv-export")
@RequiredArgsConstructor
public class CsvExportController {

    /**
     * Builds every CSV; this controller only shapes the service inputs and names the downloaded
     * file.
     */
    private final CsvReportService csvReportService;
    /**
     * Supplies the organization id passed to every export except message processing logs.
     */
    private final UserService userService;

    /**
     * The one export whose request body goes to the service unchanged, with no organization id
     * added by this controller.
     */
    @PostMapping(path = "/message-processing-logs", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMessageProcessingLogsBySearchCriteria(@RequestBody GetMessageProcessingLogsRequest getMessageProcessingLogsRequest,
                                                              HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);
        // The bytes are produced before the header is set, so an export that throws leaves the
        // method without putting an attachment header on the response.
        byte[] bytes = csvReportService.exportMessageProcessingLogsBySearchCriteria(getMessageProcessingLogsRequest);
        // Setting a header on the servlet response here still takes effect because Spring writes
        // the returned array only after the method returns, when the response is not yet
        // committed.
        setContentDispositionHeader("message-processing-logs", httpServletResponse);
        return bytes;
    }

    @PostMapping(path = "/monitored-messages", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMonitoredMessagesBySearchCriteria(@RequestBody MonitoredMessageFilterRequest filterRequest,
                                                          HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/monitored-messages. Request body: {}", filterRequest);
        // The request object converts itself into the service's filter type, taking the
        // organization id as input; the service receives only that filter.
        MonitoredMessageFilter monitoredMessageFilter = filterRequest.toMonitoredMessagesFilter(userService.retrieveOrganizationId());
        byte[] csvReport = csvReportService.exportMonitoredMessages(monitoredMessageFilter);
        setContentDispositionHeader("monitored-messages", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/tracked-objects/last-objects", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLastTrackedObjectsBySearchCriteria(@RequestBody CttObjectSearchRequest searchRequest,
                                                           HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/tracked-objects/last-objects. Request body: {}", searchRequest);
        // The raw search request and the organization id go to the service as two separate
        // arguments, not merged into a filter first; the file base name is "tracked-objects"
        // although the path ends in last-objects.
        byte[] csvReport = csvReportService.exportTrackedObjects(searchRequest, userService.retrieveOrganizationId());
        setContentDispositionHeader("tracked-objects", httpServletResponse);
        return csvReport;
    }

    /**
     * skipAttachedObjectsInformation is a required query parameter, so a request without it fails
     * parameter binding before this method body runs.
     */
    @PostMapping(path = "/tickets", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTicketsBySearchCriteria(@RequestBody TicketFilterRequest ticketFilterRequest,
                                                @RequestParam("skipAttachedObjectsInformation") boolean skipAttachedObjectsInformation,
                                                HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/tickets?skipAttachedObjectsInformation={}. Request body: {}", skipAttachedObjectsInformation, ticketFilterRequest);
        byte[] csvReport = csvReportService.exportTickets(
                ticketFilterRequest.toTicketFilter(userService.retrieveOrganizationId()),
                skipAttachedObjectsInformation
        );
        // The suffix is added when attached objects are included:
        // skipAttachedObjectsInformation=false gives
        // "tickets-with-attached-objects-<timestamp>.csv", true gives "tickets-<timestamp>.csv".
        setContentDispositionHeader(String.format("tickets%s", !skipAttachedObjectsInformation ? "-with-attached-objects" : ""), httpServletResponse);
        return csvReport;
    }

    /**
     * No body is read here; the service gets only the organization id and the required
     * addTransportItemsToReport flag, which also picks the file name.
     */
    @PostMapping(path = "/transports", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTransports(@RequestParam("addTransportItemsToReport") boolean addTransportItemsToReport,
                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/transports?addTransportItemsToReport={}", addTransportItemsToReport);
        byte[] csvReport = csvReportService.exportTransports(userService.retrieveOrganizationId(), addTransportItemsToReport);
        // The suffix follows the flag directly: true yields
        // "transports-with-items-<timestamp>.csv", false yields "transports-<timestamp>.csv".
        setContentDispositionHeader(String.format("transports%s", addTransportItemsToReport ? "-with-items" : ""), httpServletResponse);
        return csvReport;
    }

    /**
     * The client posts an already computed changes overview as the body; the service receives it
     * together with the transport id from the path and the organization id.
     */
    @PostMapping(path = "/{transportTechnicalId}/changes-overview", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportChangesOverview(@PathVariable("transportTechnicalId") String transportTechnicalId,
                                        @RequestBody TransportChangesOverviewResult transportChangesOverviewResult,
                                        HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/changes-overview. Request body: {}", transportChangesOverviewResult);
        byte[] csvReport = csvReportService.exportChangesOverview(
                transportTechnicalId,
                userService.retrieveOrganizationId(),
                transportChangesOverviewResult
        );
        // The path id enters the file name as given and the name contains spaces; transport id
        // "T1" gives "Changes Overview of T1 transport-<timestamp>.csv".
        setContentDispositionHeader(String.format("Changes Overview of %s transport", transportTechnicalId), httpServletResponse);
        return csvReport;
    }

    /**
     * Accepts the same filter request as the linked test cases endpoint below and also names its
     * file "test-cases"; the two differ only in calling exportTestCases instead of
     * exportLinkedTestCases.
     */
    @PostMapping(path = "/test-cases/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestCasesBySearchCriteria(@RequestBody TestCaseFilterRequest testCaseFilterRequest,
                                                  HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/filter. Request body: {}", testCaseFilterRequest);
        byte[] csvReport = csvReportService.exportTestCases(
                testCaseFilterRequest.toTestCaseFilter(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-cases", httpServletResponse);
        return csvReport;
    }

    /**
     * Same input conversion and file name as the test case filter export above, but the service
     * call is exportLinkedTestCases.
     */
    @PostMapping(path = "/test-cases/linked", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest,
                                        HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/linked. Request body: {}", testCaseFilterRequest);
        byte[] csvReport = csvReportService.exportLinkedTestCases(
                testCaseFilterRequest.toTestCaseFilter(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-cases", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-runs/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRuns(@RequestBody TestRunFilterRequest testRunFilterRequest,
                                 HttpServletResponse httpServletResponse) {
        // Test run filters are converted with the organization id and the result is named
        // "test-runs", the same base name used by the suite-based test run exports further down.
        log.debug("POST /api/csv-export/test-runs/filter. Request body: {}", testRunFilterRequest);
        byte[] csvReport = csvReportService.exportTestRuns(
                testRunFilterRequest.toTestRunFilter(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-run-results/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunResults(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest,
                                       HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-run-results/search. Request body: {}", testRunResultFilterRequest);
        // Read once into a local because it is needed twice, inside the converted filter and as a
        // separate service argument, so both carry the same value.
        String organizationId = userService.retrieveOrganizationId();
        byte[] csvReport = csvReportService.exportTestRunResults(
                testRunResultFilterRequest.toTestRunResultFilter(organizationId),
                organizationId
        );
        setContentDispositionHeader("test-run-results", httpServletResponse);
        return csvReport;
    }

    /**
     * This endpoint and /test-suites/filter both call exportTestSuites and both name their file
     * "test-suites", but each passes a different criteria type built by a different request class.
     */
    @PostMapping(path = "/test-suites/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuites(@RequestBody TestSuitesSearchRequestV1 testSuitesSearchRequestV1,
                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suites/search. Request body: {}", testSuitesSearchRequestV1);
        byte[] csvReport = csvReportService.exportTestSuites(
                testSuitesSearchRequestV1.toTestingTemplateSearchCriteria(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-suites", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-suites/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuitesByFilter(@RequestBody TestSuiteFilterRequest testSuiteFilterRequest,
                                           HttpServletResponse httpServletResponse) {
        // Criteria here come from TestSuiteFilterRequest.toTestSuiteFilter rather than the public
        // API search request used by /test-suites/search.
        byte[] csvReport = csvReportService.exportTestSuites(
                testSuiteFilterRequest.toTestSuiteFilter(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-suites", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-suites/{testSuiteId}/last-result", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsOfLastTestSuiteRun(@PathVariable("testSuiteId") String testSuiteId,
                                                   HttpServletResponse httpServletResponse) {
        // Only the suite id from the path and the organization id reach the service; the file is
        // named "test-runs" like the other test run exports.
        log.debug("POST /api/csv-export/test-suite-runs/{}/last-result", testSuiteId);
        byte[] csvReport = csvReportService.exportTestRunsOfLastTestSuiteRun(testSuiteId, userService.retrieveOrganizationId());
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-suite-runs/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRuns(@RequestBody TestSuiteRunsSearchRequestV1 testSuiteRunsSearchRequestV1,
                                      HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/search. Request body: {}", testSuiteRunsSearchRequestV1);
        // The search request converts itself into run search criteria, receiving the organization
        // id.
        byte[] csvReport = csvReportService.exportTestSuiteRuns(
                testSuiteRunsSearchRequestV1.toTestingTemplateRunSearchCriteria(userService.retrieveOrganizationId())
        );
        setContentDispositionHeader("test-suite-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-suite-runs/{testSuiteRunId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRun(@PathVariable("testSuiteRunId") String testSuiteRunId,
                                     HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}", testSuiteRunId);
        // Exports a single suite run by id under the same "test-suite-runs" base name as the
        // search export above.
        byte[] csvReport = csvReportService.exportTestSuiteRun(testSuiteRunId, userService.retrieveOrganizationId());
        setContentDispositionHeader("test-suite-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/test-suite-runs/{testSuiteRunId}/test-runs", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsRelatedToTestSuiteRun(@PathVariable("testSuiteRunId") String testSuiteRunId,
                                                      HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}/test-runs", testSuiteRunId);
        // Uses the same suite run id as the single-run export but asks the service for its related
        // test runs, so the file is named "test-runs" instead.
        byte[] csvReport = csvReportService.exportTestRunsRelatedToTestSuiteRun(testSuiteRunId, userService.retrieveOrganizationId());
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/composite-landscape-overview/{compositeLandscapeId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportCompositeLandscapeOverview(@PathVariable("compositeLandscapeId") String compositeLandscapeId,
                                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/composite-landscape-overview/{}", compositeLandscapeId);
        // The landscape id comes from the path, and no request body is read.
        byte[] csvReport = csvReportService.exportCompositeLandscapeOverview(compositeLandscapeId, userService.retrieveOrganizationId());
        setContentDispositionHeader("composite-landscape-overview", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/integration-suite-migration-entities", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportIntegrationSuiteMigrationEntities(@RequestBody GetMigrationOverviewRequest request,
                                                          HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/integration-suite-migration-entities. Request body: {}", request);
        // Only the two landscape ids are taken from the request body and passed with the
        // organization id.
        byte[] csvReport = csvReportService.exportIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userService.retrieveOrganizationId()
        );
        setContentDispositionHeader("migration-to-integration-suite-overview", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/partner-profiles/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportPartnerProfiles(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/partner-profiles/{}", agentId);
        // This endpoint and company-and-subsidiaries share exportBusinessEntities and differ only
        // in the pair of tracked object types passed: trading and communication partners here,
        // company profiles and subsidiaries below.
        byte[] csvReport = csvReportService.exportBusinessEntities(
            agentId,
            Arrays.asList(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER),
            userService.retrieveOrganizationId()
        );
        setContentDispositionHeader("partner-profiles", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/company-and-subsidiaries/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportCompanyAndSubsidiaries(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/company-and-subsidiaries/{}", agentId);
        // Same call as the partner profile export with the company profile and subsidiary types,
        // so both reports come from one service path.
        byte[] csvReport = csvReportService.exportBusinessEntities(
            agentId,
            Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY),
            userService.retrieveOrganizationId()
        );
        setContentDispositionHeader("company-and-subsidiaries", httpServletResponse);
        return csvReport;
    }

    @PostMapping(path = "/b2b-scenarios/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportB2BScenarios(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/b2b-scenarios/{}", agentId);
        // B2B scenarios use their own service method, taking the agent id and organization id
        // without a type list.
        byte[] csvReport = csvReportService.exportB2BScenarios(agentId, userService.retrieveOrganizationId());
        setContentDispositionHeader("b2b-scenarios", httpServletResponse);
        return csvReport;
    }

    /**
     * Produces "attachment; filename=\"<base>-<yyyyMMdd-HHmmss>.csv\"" from the current time, so
     * the same export taken a second later gets a different name. getInstance without a time zone
     * formats in the JVM default zone. setHeader replaces any earlier Content-Disposition value
     * instead of adding a second one.
     */
    private void setContentDispositionHeader(String baseFileName, HttpServletResponse httpServletResponse) {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s-%s.csv\"", baseFileName, dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
    }
}
