/*
 * Serves the REST endpoints under /api/test-run-result that filter, search, read, compare and
 * update test run results. Most handlers scope their lookups to the caller's organization id from
 * UserService. Reads that expose payload or diff content compare the result's confidential flag
 * with the ROLE_IRTSensitivePayloadViewer authority. Depending on the handler, that check leads to
 * encoding the content, refusing the request, or returning it as stored. The inbound-correlation
 * update can call PollingController in the same process and pass back the polling request id. The
 * Groovy script download is authorized by a temporary token, and the organization carried in that
 * token is used for the permission check.
 */
package com.garravan.irt.rest;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.request.ChangeInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.dto.response.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.polling.PollingController;
import com.garravan.irt.rest.polling.dto.GlobalPollingRequestForUI;
import com.garravan.irt.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunInboundCorrelationUpdateRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.GroovyScriptGeneratorService;
import com.garravan.irt.service.TestRunResultService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.comparison.TestingResultsRuntimeComparisonService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@Slf4j
@RestController
@RequestMapping(value = "/api/test-run-result")
@AllArgsConstructor
public class TestRunResultController extends BaseController {

    private final TestRunResultService testRunResultService;
    private final TestRunService testRunService;
    private final TestingResultsRuntimeComparisonService testingResultsRuntimeComparisonService;
    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserService userService;
    private final TemporaryTokenService temporaryTokenService;
    /**
     * Another controller, called directly as a Java method rather than over HTTP; only the data of
     * the ResponseDto it returns is read.
     */
    private final PollingController pollingController;

    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunResultsByFilter(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest) {
        log.debug("GET /api/test-run-result/filter Request Body: {}", testRunResultFilterRequest);
        // The request DTO builds the service filter and is handed the caller's organization id, so
        // the filter is tied to that organization.
        return ResponseDto.create()
            .data(testRunResultService.getTestRunResultsByFilter(testRunResultFilterRequest.toTestRunResultFilter(userService.retrieveOrganizationId())));
    }

    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 testRunResultsSearchRequestV1) {
        log.debug("GET /api/test-run-result/search Request Body: {}", testRunResultsSearchRequestV1);
        return ResponseDto.create()
                .data(testRunResultService.searchTestRunResults(testRunResultsSearchRequestV1.toTestRunResultSearchCriteria(userService.retrieveOrganizationId())));
    }

    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunResultById(@PathVariable("id") String testRunResultId,
                                            @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) {
        log.debug("GET /api/test-run/result/{}?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);
        // A null result means no match for this id within the caller's organization; it is
        // reported as an IllegalArgumentException.
        TestRunResult testRunResult = testRunService.getTestRunResultWithPayloadByIdAndOrganizationId(testRunResultId, userService.retrieveOrganizationId());
        if (testRunResult == null) {
            String errorMessage = String.format("Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }

        BlobStoreEntry testRunResultPayloadEntry = testRunResult.getPayloadEntry();

        // A result without a payload entry cannot be shown, so the request fails rather than
        // returning a result with nothing to display.
        if (testRunResultPayloadEntry == null) {
            String errorMessage = String.format("Payload for Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }

        // Message properties are parsed before getMessageProperties() is passed to encodePayload
        // below.
        testRunResult.parseMessageProperties();

        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Encoding applies only to confidential results. A non-viewer always gets encoded content,
        // and a viewer gets it only on request. Traced: confidential, viewer,
        // returnEncodedPayload=false gives false; confidential, non-viewer gives true whatever the
        // flag; non-confidential always gives false.
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);

        if (encodePayload) {
            // If encoding fails, the payload entry is removed from the result instead of failing
            // the request. The reply is then marked non-editable and carries the exception message
            // under encodePayloadError.
            try {
                encodePayload(testRunResultPayloadEntry, testRunResult.getMessageProperties());
            } catch (Exception ex) {
                log.error("Cannot encode payload: ", ex);
                testRunResult.setPayloadEntry(null);
                return ResponseDto.create()
                    .data(testRunResult)
                    .editable(false)
                    .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer))
                    .customProperty("encodePayloadError", ExceptionUtils.getMessage(ex));
            }
        }

        // This runs after any encoding, so it acts on the encoded payload whenever encoding was
        // applied.
        testRunResultPayloadEntry.strigifyAndTruncatePayload();
        testRunResultPayloadEntry.clearPayload();

        return ResponseDto.create()
            .data(testRunResult)
            .editable(!encodePayload && (AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")))
            .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer));
    }

    @PostMapping(value = "/unexpected-test-run-results", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUnexpectedTestRunResultsForGroup(@RequestBody GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest) {
        log.debug("POST /api/test-run-result/unexpected-test-run-results. Request body: {}", getUnexpectedTestRunResultsRequest);
        // The service receives the request and the caller's organization id as separate arguments.
        GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsResponse =
            testRunResultService.getUnexpectedTestRunResultsByGroupId(
                getUnexpectedTestRunResultsRequest, userService.retrieveOrganizationId()
            );
        return ResponseDto.create().data(getUnexpectedTestRunResultsResponse);
    }

    @PostMapping(value = "/change-interface-metadata-for-test-case-messages", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto changeInterfaceMetadataForTestCaseMessages(@RequestBody ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest) {
        log.debug("POST /api/test-run-result/change-interface-metadata-for-test-case-messages. Request body: {}", changeInterfaceMetadataRequest);
        testRunResultService.changeInterfaceMetadataForTestCaseMessages(changeInterfaceMetadataRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Message interface metadata was successfully updated");
    }

    @PutMapping(value = "/inbound-correlation", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateInboundTestRunResultsCorrelations(@RequestBody TestRunInboundCorrelationUpdateRequestV1 testRunInboundCorrelationUpdateRequestV1) {
        log.debug("PUT /api/test-run-result/inbound-correlation. Request body: {}", testRunInboundCorrelationUpdateRequestV1);
        // Validation runs before the service call, so a request that fails it changes no
        // correlation data.
        testRunInboundCorrelationUpdateRequestV1.validate();
        // This endpoint always calls the service with batch mode switched off.
        boolean batchMode = false;
        testRunResultService.updateOrderNumberOfInboundBaselineTestRunResults(
            testRunInboundCorrelationUpdateRequestV1.getTestRunId(),
            testRunInboundCorrelationUpdateRequestV1.getOldCorrelationIdToNew(),
            userService.retrieveOrganizationId(),
            batchMode
        );

        final String testRunId = testRunInboundCorrelationUpdateRequestV1.getTestRunId();
        // This stays null when polling was not requested. The polling reply's data is the UI view
        // of the global polling request, which carries its id.
        String pollingRequestId = null;
        // Polling starts only after the correlation update has returned, so it sees the updated
        // order numbers; if the update throws, no polling is started.
        if (testRunInboundCorrelationUpdateRequestV1.isStartPollingAfterCorrelation()) {
            PollMessagesAndResultsRequestV1 pollRequest = new PollMessagesAndResultsRequestV1();
            pollRequest.setTestRunIds(Collections.singleton(testRunId));
            // The poll request names only this one test run. A null reply, or data of any other
            // type, leaves pollingRequestId null.
            final ResponseDto pollingResponse = pollingController.pollMessages(pollRequest);
            final Object responsePayload = pollingResponse != null ? pollingResponse.getData() : null;
            if (responsePayload instanceof GlobalPollingRequestForUI globalPollingRequest) {
                pollingRequestId = globalPollingRequest.getPollingRequestId();
            }
        }

        // The reply's data is only the polling request id, not the polling response itself.
        return ResponseDto.create().data(pollingRequestId);
    }

    @GetMapping(value = "{id}/comparison-result", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getComparisonResult(@PathVariable("id") String testRunResultId,
                                           @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) throws IOException {
        log.debug("GET /api/test-run-result/{}/comparison-result?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);
        // The comparison blob is found through the compare result id stored on the test run
        // result, not through the test run result id.
        TestRunResult testRunResult = testRunResultService.getTestRunResultById(testRunResultId, userService.retrieveOrganizationId());
        String compareResultId = testRunResult.getCompareResultId();
        String organizationId = userService.retrieveOrganizationId();
        BlobStoreEntry comparisonResult = blobStoreEntryDao.getDecompressedEntry(compareResultId, organizationId);
        // A missing or unreadable comparison blob for this organization is reported as an
        // ApplicationException.
        if (comparisonResult == null) {
            throw new ApplicationException("Comparison result with id " + compareResultId + " wasn't found!");
        }
        ReceivedReportEntryItem receivedReportEntryItem = TestRunResult.deserializeCompareResult(comparisonResult.getPayload());
        // The old-version and new-version difference lists are emptied before any encoding, so
        // neither is sent to the client and the encoder never processes them.
        receivedReportEntryItem.getDifferences().getOldVersionDifferences().clear();
        receivedReportEntryItem.getDifferences().getNewVersionDifferences().clear();

        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Same rule as the single-result endpoint: confidential content is encoded for non-viewers
        // always, and for viewers only when returnEncodedPayload is true.
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);
        if (encodePayload) {
            // Only XML and JSON reports can be encoded here. Any other message type is refused
            // instead of being sent unencoded.
            if (!FileType.XML.equals(receivedReportEntryItem.getMessageType()) && !FileType.JSON.equals(receivedReportEntryItem.getMessageType())) {
                throw new ApplicationException(
                    String.format(
                        "Requested message contains sensitive data. Encoded preview is not available for documents of type %s",
                        receivedReportEntryItem.getMessageType()
                    )
                );
            }
            // Both the diff report and the dynamic configuration differences are encoded in place
            // on the item that is then returned.
            PayloadEncoder.encodeDiffReport(receivedReportEntryItem.getDifferences());
            PayloadEncoder.encodeDynamicConfigurationDifferences(receivedReportEntryItem.getDynamicConfigurationDifferences());
        }

        return ResponseDto.create().data(receivedReportEntryItem);
    }

    @PostMapping(value = "/{id}/compare-as-binary", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto comparePayloadsAsBinary(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-as-binary", testRunResultId);
        // The comparison is computed by the runtime comparison service from the result id and
        // organization id alone.
        String retrieveOrganizationId = userService.retrieveOrganizationId();

        return ResponseDto.create().data(
            testingResultsRuntimeComparisonService.compareUsingBinaryDiff(testRunResultId, retrieveOrganizationId)
        );
    }

    @PostMapping(value = "/{id}/compare-using-diff-utils", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto comparePayloadsUsingDiffUtils(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-using-diff-utils", testRunResultId);
        String retrieveOrganizationId = userService.retrieveOrganizationId();
        TestRunResult testRunResult = testRunResultService.getTestRunResultById(testRunResultId, retrieveOrganizationId);

        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");

        // This viewer has no encoded mode, so a confidential result is refused for non-viewers
        // outright. Sensitive payload viewers get the diff without encoding.
        if (testRunResult.isHasConfidentialData() && !irtSensitivePayloadViewer) {
            throw new ApplicationException("Requested message contains sensitive data. Diff2Html viewer is not available");
        }

        return ResponseDto.create().data(testingResultsRuntimeComparisonService.compareUsingJavaDiffUtils(testRunResultId, retrieveOrganizationId));
    }

    @GetMapping(value = "/groovy-script/{tokenId}", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildGroovyScript(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        // The token must be valid and of the organization-and-object-id type; its organization,
        // not the session's, is used for the permission check that follows.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
        );
        // The permission check runs before script generation, so nothing is generated for a
        // missing or restricted result.
        checkIfUserHasPermissionsForTestRunResult(temporaryToken);
        String testRunResultId = temporaryToken.getObjectId();

        String generatedGroovyScript = groovyScriptGeneratorService.buildScriptForTestRunResult(testRunResultId);
        String headerKey = "Content-Disposition";
        // The attachment file name is the test run result id with a .groovy extension, for example
        // abc123.groovy for id abc123.
        String headerValue = String.format("attachment; filename=\"%s.groovy\"", testRunResultId);
        httpServletResponse.setHeader(headerKey, headerValue);
        // The script text is returned as UTF-8 bytes in the octet-stream body.
        return generatedGroovyScript.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Throws ApplicationException when the token's object id matches no test run result in the
     * token's organization. It also throws when the result holds confidential data and the current
     * user lacks ROLE_IRTSensitivePayloadViewer; otherwise it returns normally.
     */
    private void checkIfUserHasPermissionsForTestRunResult(OrganizationIdAndObjectIdTemporaryToken temporaryToken) {
        String testRunResultId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        TestRunResult testRunResult = testRunService.getTestRunResultWithPayloadByIdAndOrganizationId(testRunResultId, organizationId);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }

        // Unlike the read endpoints, there is no encoded alternative here: confidential results
        // are refused for non-viewers.
        if (testRunResult.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }

}
