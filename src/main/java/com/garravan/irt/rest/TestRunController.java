/*
 * REST endpoints under /api/test-run for searching, filtering, reading and deleting test runs,
 * starting result comparison, resending messages, updating ignore lists, downloading reports and
 * exports, and creating or updating test cases from run results. Every handler first resolves the
 * caller's organization id through UserService and passes it to the service, DAO or route it
 * calls, so each operation runs in the context of that organization. Search and filter results are
 * enriched in place with the organization's runtime statistics before being returned. Message
 * resending is handed to a Camel route through ProducerTemplate, with request details carried as
 * message headers. The two download handlers set a Content-Disposition header on the servlet
 * response and return the raw bytes as the body.
 */
package com.garravan.irt.rest;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.request.CompareTestRunResultsRequest;
import com.garravan.irt.common.dto.request.IgnoreItemsRequest;
import com.garravan.irt.common.dto.request.UpdateTestCaseRequest;
import com.garravan.irt.common.dto.response.GetTestRunsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.service.AgentSearchService;
import com.garravan.irt.service.TestDataDownloadService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.testing.comparison.TestingResultsComparisonService;
import com.garravan.irt.testing.testcase.application.TestCaseService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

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
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

/**
 * Dependencies are final fields filled by the Lombok-generated constructor, so Spring injects them
 * by constructor and none can be reassigned after construction.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-run")
@RequiredArgsConstructor
public class TestRunController extends BaseController {

    private final TestRunService testRunService;
    private final TestCaseService testCaseService;
    private final TestCaseCreationService testCaseCreationService;
    private final UserService userService;
    private final TestingResultsComparisonService testingResultsComparisonService;
    private final RuntimeStatisticsService runtimeStatisticsService;
    private final AgentSearchService agentSearchService;
    /**
     * Used only by resendMessages to push the set of test run ids into a Camel direct route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only by the report download to load the stored report payload in decompressed form.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestDataDownloadService testDataDownloadService;

    /**
     * The organization id is merged into the search criteria by the request DTO itself, so clients
     * cannot search another organization's runs by putting an id in the body.
     */
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRuns(@RequestBody TestRunsSearchRequestV1 testRunsRequest) {
        log.debug("POST /api/test-run/search Request body: {}", testRunsRequest);
        String organizationId = userService.retrieveOrganizationId();
        List<TestRun> foundTestRuns = testRunService.searchByCriteria(testRunsRequest.toTestRunSearchCriteria(organizationId));
        // Statistics are fetched for the whole organization as a map and matched to runs inside
        // enrichTestRunsWithStatistics; the null-safe isNotEmpty check skips that call when
        // nothing was found, and the empty or null list is returned unchanged.
        if (isNotEmpty(foundTestRuns)) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(foundTestRuns, testRunStatistics);
        }
        return ResponseDto
            .create()
            .data(foundTestRuns);
    }

    /**
     * Same flow as searchTestRuns, but the whole filter response object is returned, with only its
     * contained test run list enriched with statistics.
     */
    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsByFilter(@RequestBody TestRunFilterRequest testRunFilterRequest) {
        log.debug("GET /api/test-run/filter. Request Body: {}", testRunFilterRequest);
        String organizationId = userService.retrieveOrganizationId();

        GetTestRunsByFilterResponse getTestRunsByFilterResponse = testRunService.getTestRunsByFilter(
            testRunFilterRequest.toTestRunFilter(organizationId)
        );

        if (isNotEmpty(getTestRunsByFilterResponse.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(getTestRunsByFilterResponse.getTestRuns(), testRunStatistics);
        }
        return ResponseDto
            .create()
            .data(getTestRunsByFilterResponse);
    }

    /**
     * Mapped to DELETE on the controller base path; only admins and managers may call it, and the
     * body is the list of test run ids to remove.
     */
    @DeleteMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestRuns(@RequestBody List<String> testRunIds) {
        log.debug("DELETE /test-run Request body: {}", testRunIds);

        testRunService.deleteByIds(testRunIds, userService.retrieveOrganizationId());

        return ResponseDto
            .create()
            .message("Test Runs (including test run results and reports) were successfully deleted");
    }

    @PostMapping(value = "/compare-results", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareTestingResults(@RequestBody CompareTestRunResultsRequest request) {
        log.debug("POST /api/test-run/compare-results, Request body: {}", request);

        String organizationId = userService.retrieveOrganizationId();
        // Comparison is two steps: first the request is resolved into (test run id, test run
        // result id) pairs, then those pairs are handed to compareTestRunResults. That call
        // happens even when the list is empty.
        List<Pair<String, String>> testRunIdToTestRunResultIdPairs = testingResultsComparisonService.findAndPrepareTestingResultsForComparison(
            request, organizationId
        );

        testingResultsComparisonService.compareTestRunResults(testRunIdToTestRunResultIdPairs, organizationId);

        // The reported count is the number of pairs, e.g. three pairs produce "3 testing results
        // will be checked and compared asynchronously.", while zero pairs produce the "nothing to
        // compare" message.
        int countOfResultsToCompare = testRunIdToTestRunResultIdPairs.size();

        String responseMessage = null;
        if (countOfResultsToCompare == 0) {
            responseMessage = "There is nothing to compare by this request";
        } else {
            responseMessage = String.format(
                "%d testing results will be checked and compared asynchronously.",
                countOfResultsToCompare
            );
        }

        return ResponseDto
            .create()
            .message(responseMessage);
    }

    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunById(@PathVariable("id") String testRunId) {
        log.debug("GET /api/test-run/{}", testRunId);

        String organizationId = userService.retrieveOrganizationId();
        // The run is loaded without its results, which is enough for the detail view plus the
        // extra properties added below.
        TestRun testRun = testRunService.getByIdWithoutResults(testRunId, organizationId);

        // Stays null unless the run's platform is PRO, in which case the agent that ran the test
        // is looked up and the retrieval way is resolved from it and the run's integration object.
        ProMessagesRetrievingWay resolvedMessagesRetrievingWay = null;
        boolean batchMode = false;
        // Calling equals on the constant keeps a null platform from throwing; it just means a
        // non-PRO run.
        if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
            Agent testAgent = agentSearchService.getById(testRun.getTestSystemAgentId(), organizationId, batchMode);
            resolvedMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testAgent, testRun.getTestIntegrationObject());
        }

        // The sensitive-payload flag is sent as the string "true" or "false", whereas
        // adminOrIrtConfigurator is sent as a boolean, so clients read the two values in different
        // forms.
        return ResponseDto
            .create()
            .data(testRun)
            .customProperty(
                "resolvedMessagesRetrievingWay",
                resolvedMessagesRetrievingWay != null ? resolvedMessagesRetrievingWay.name() : null
            )
            .customProperty(
                "irtSensitivePayloadViewer",
                String.valueOf(isAuthorityGranted("ROLE_IRTSensitivePayloadViewer"))
            )
            .customProperty(
                "adminOrIrtConfigurator",
                isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTConfigurator")
            );
    }

    /**
     * disableAutomaticPolling arrives as a string defaulting to "false"; Boolean.parseBoolean
     * turns only a case-insensitive "true" into true, and any other text becomes false.
     */
    @PostMapping(value = "/resend-messages", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody Set<String> testRunIds
    ) {
        log.debug(
            "POST /api/test-run/resend-messages?disableAutomaticPolling={}, request body: {}",
            disableAutomaticPolling,
            testRunIds
        );
        // Rejects a null or empty set before any header is built or message is sent.
        Assert.isTrue(CollectionUtils.isNotEmpty(testRunIds), "Test Run Ids must be not empty");

        String organizationId = userService.retrieveOrganizationId();

        // These headers travel with the id set into the route; batchMode is fixed to false and
        // resendingMessages to true for this endpoint, and only the polling flag comes from the
        // caller.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("resendingMessages", true);
        headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));

        // A direct endpoint runs the route synchronously in the calling thread, so failures inside
        // the route surface here before the success message is built.
        producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testRunIds, headers);
        return ResponseDto
            .create()
            .message("Not sent messages were successfully sent");
    }

    @PostMapping(value = "/add-to-ignore-list", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreItems(@RequestBody IgnoreItemsRequest request) {
        log.debug("POST /api/test-run/add-to-ignore-list, Request body: {}", request);

        testRunService.addToIgnoreList(request, userService.retrieveOrganizationId());

        return ResponseDto
            .create()
            .message("Ignore list was successfully updated!");
    }

    @PostMapping(value = "/{id}/add-steps-to-ignore", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreSteps(@PathVariable("id") String integrationObjectId, @RequestBody List<String> request) {
        log.debug("POST /api/test-run/{}/add-steps-to-ignore, Request body: {}", integrationObjectId, request);

        ResponseDto responseDto;
        // A null or empty step list skips the service call and still answers with status 200 and
        // the message "Empty request!".
        if (isNotEmpty(request)) {
            testRunService.addStepsToIgnore(integrationObjectId, request, userService.retrieveOrganizationId());
            responseDto = ResponseDto
                .create()
                .message("Excluding list was successfully updated!");
        } else {
            responseDto = ResponseDto
                .create()
                .message("Empty request!");
        }

        return responseDto;
    }

    @GetMapping(value = "/report/{testRunId}/download", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestRunReport(@PathVariable("testRunId") String testRunId, HttpServletResponse httpServletResponse) throws Exception {
        log.debug("GET /api/test-run/report/{}/download", testRunId);

        // The lookup is filtered by the caller's organization, so a run owned by another
        // organization is treated the same as a missing one.
        TestRun testRun = testRunService.getByIdAndOrganizationId(testRunId, userService.retrieveOrganizationId());
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }

        // The payload is always read through the run's excelReportId, whatever the report type;
        // only the extension differs, e.g. EXCEL_REPORT gives "xlsx" while any other type takes
        // the extension stored in the blob entry's metadata.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(testRun.getExcelReportId(), testRun.getOrganizationId());
        String extension = testRun.getReportType().equals(TestingReportType.EXCEL_REPORT)
            ? "xlsx"
            : payloadEntry.getDeserializedAdditionalData().getExtension();

        String headerKey = "Content-Disposition";
        // The download name is the run's entity title plus that extension, quoted inside the
        // attachment filename parameter.
        String headerValue = String.format("attachment; filename=\"%s.%s\"", testRun.getEntityTitle(), extension);
        // The header has to be set before returning, because once the byte array is written the
        // response is committed and headers can no longer change.
        httpServletResponse.setHeader(headerKey, headerValue);

        return payloadEntry.getPayload();
    }

    @PostMapping(value = "/{id}/testcase", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto createNewTestCase(@PathVariable("id") String testRunId, @RequestBody List<String> testRunResultIds) throws Exception {
        log.debug("POST /test-run/{}/testcase", testRunId);
        testCaseCreationService.createTestCaseByTestRunResults(
            testRunId,
            testRunResultIds,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("New testcase was successfully created");
    }

    @GetMapping(value = "/{id}/export", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] export(@PathVariable("id") String testRunId, HttpServletResponse httpServletResponse) throws IOException {
        // Unlike the other handlers, export does no debug logging; batchMode is fixed to false for
        // the export service.
        boolean batchMode = false;
        byte[] preparedZippedContent = testDataDownloadService.createTestRunResultsExport(testRunId, userService.retrieveOrganizationId(), batchMode);
        // The time part uses underscores instead of colons so the result can be used as a file
        // name on file systems that reject colons; the timestamp comes from the server clock in
        // its default time zone.
        String dateTimeString = FastDateFormat.getInstance("yyyy-MM-dd HH_mm_ss").format(new Date());
        // Produces names of the form "export-test-data--<test run id> on <date time>.zip", which
        // is then quoted in the Content-Disposition header.
        String filename = String.format("export-test-data--%s on %s.zip", testRunId, dateTimeString);
        httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        return preparedZippedContent;
    }

    @PutMapping(value = "/update-test-case", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto updateTestCaseBasedOnTestRunResults(@RequestBody UpdateTestCaseRequest updateTestCaseRequest) {
        log.debug("PUT /test-run/update-test-case. Request body: {}", updateTestCaseRequest);
        // The request carries the test case and run result details; organization and current user
        // name are taken from the session rather than the body, as in createNewTestCase.
        testCaseService.updateTestCaseBasedOnTestRunResults(
            updateTestCaseRequest,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserName()
        );

        return ResponseDto
            .create()
            .message("Testcase was successfully updated");
    }

}
