/*
 * Runs two on-demand comparisons of one received test run result against what was expected. Both
 * first require that the result carries a received payload id. The binary path reloads the test
 * run, switches its used configuration to BINARY, hands it to TestingResultsComparisonService and
 * then reads the comparison result back from the test run result. The text path reads the expected
 * and the received payload as strings from the blob store and passes both to
 * DiffUtilsComparisonService.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.irt.common.dto.testing.MessagesComparisonResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.DiffUtilsComparisonService;
import com.garravan.irt.service.TestRunResultService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Compares a received test run result with its expected message on demand, in another way than
 * its test run did; nothing is stored.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingResultsRuntimeComparisonService {

    private final TestRunResultService testRunResultService;
    private final TestRunDao testRunDao;
    private final MessageDao messageDao;
    private final BlobStoreService blobStoreService;
    private final TestingResultsComparisonService testingResultsComparisonService;
    private final DiffUtilsComparisonService diffUtilsComparisonService;

    /**
     * The comparison of the payloads byte by byte, with the other rules of the test run (ignored
     * items, message properties). A confidential result is compared encoded unless the caller may
     * see sensitive payloads.
     */
    public ReceivedReportEntryItem compareUsingBinaryDiff(String testRunResultId, String organizationId) {
        log.debug("#compareUsingBinaryDiff(String testRunResultId, String organizationId): {}, {}", testRunResultId, organizationId);
        // Fails before anything else is loaded when the result has no received payload.
        TestRunResult testRunResult = getReceivedTestRunResult(testRunResultId, organizationId);
        TestRun testRun = testRunDao.getById(testRunResult.getTestRunId(), false);
        // BINARY is set on the used configuration of the run loaded here before processComparison
        // receives it, so the run's own configured strategy is not used.
        testRun.getDeserializedAdditionalData().getUsedTestConfiguration().setComparisonStrategyType(CompareType.BINARY);
        // Example: a confidential result viewed by a caller without ROLE_IRTSensitivePayloadViewer
        // gives true. A confidential result viewed with that role, or any non-confidential result,
        // gives false.
        boolean encodeData = testRunResult.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");

        MessagesComparisonResult messagesComparisonResult = testingResultsComparisonService.processComparison(testRun, testRunResult, encodeData);
        // On failure, a non-blank comparisonError already on the result wins. Otherwise the error
        // message of the comparison result is reported.
        if (!messagesComparisonResult.isComparedSuccessfully()) {
            throw new ApplicationException(StringUtils.defaultIfBlank(testRunResult.getDeserializedAdditionalData().getComparisonError(),
                messagesComparisonResult.getErrorMessage()));
        }
        // The item is deserialized from the comparison result held by the same testRunResult
        // object after processComparison ran, so it reflects what that call left there.
        return TestRunResult.deserializeCompareResult(testRunResult.getComparisonResult());
    }

    /**
     * The unified line diff of the expected payload and the received one, each read in its
     * encoding; empty when they are equal.
     */
    public String compareUsingJavaDiffUtils(String testRunResultId, String organizationId) {
        log.debug("#compareUsingJavaDiffUtils(String testRunResultId, String organizationId): {}, {}", testRunResultId, organizationId);
        TestRunResult testRunResult = getReceivedTestRunResult(testRunResultId, organizationId);
        // The lookup is scoped to the organization, so an expected message of another organization
        // counts as not found.
        Message expectedMessage = messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), organizationId);
        if (expectedMessage == null) {
            throw new ApplicationException(String.format("Expected message with id %s wasn't found!", testRunResult.getExpectedMessageId()));
        }
        // "expected" and "actual" label the two sides in the diff headers. A side whose
        // stringified payload is null is diffed as an empty string instead of failing.
        return diffUtilsComparisonService.buildUnifiedDiff("expected", "actual",
            payloadAsText(expectedMessage.getPayloadId(), organizationId), payloadAsText(testRunResult.getPayloadId(), organizationId));
    }

    /**
     * Shared precondition of both comparisons: the result is fetched for the organization, and a
     * null payload id ends the call with the result status in the message.
     */
    private TestRunResult getReceivedTestRunResult(String testRunResultId, String organizationId) {
        TestRunResult testRunResult = testRunResultService.getTestRunResultById(testRunResultId, organizationId);
        if (testRunResult.getPayloadId() == null) {
            throw new ApplicationException(String.format("Test run result %s has no received payload (status %s)", testRunResultId, testRunResult.getResultStatus()));
        }
        return testRunResult;
    }

    private String payloadAsText(String payloadId, String organizationId) {
        // defaultString turns a null stringified payload into an empty string.
        return StringUtils.defaultString(blobStoreService.getBlobStoreEntryWithStringifiedPayload(payloadId, organizationId).getStringifiedPayload());
    }
}
