/*
 * Compares the messages received in test runs against the expected outbound messages and records
 * each outcome on the test run result. findAndPrepareTestingResultsForComparison gathers test runs
 * from test case, test suite run and test run ids. It refreshes and saves each run's test
 * configuration from its integration object and any matching comparison settings, then returns
 * test run id / result id pairs filtered by result status. compareTestRunResults posts such pairs
 * to a Camel seda endpoint. compareTestRunResult loads one result and its run, calls
 * processComparison, stores the serialized report as a compressed blob entry and saves the result
 * with an audit entry. processComparison and compareResult read the configuration saved in the
 * first step from the run's additional data, compare message properties and payloads through
 * DiffHelper, and set the result status.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.TestRunResultIsNotReadyForComparisonException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.request.CompareTestRunResultsRequest;
import com.garravan.irt.common.dto.testing.MessagesComparisonResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.ComparisonSettingsService;
import com.garravan.irt.service.IntegrationObjectService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Slf4j
@RequiredArgsConstructor
public class TestingResultsComparisonService {

    /**
     * Strategy types for which the EDI group and message correlation keys are passed to the diff;
     * every other type leaves them unset in ComparisonParameters.
     */
    private static final Set<FileType> EDI_TYPES = Collections.unmodifiableSet(EnumSet.of(FileType.EDIFACT, FileType.X12, FileType.TRADACOMS));
    /**
     * Key of a synthetic message property added to both property maps when receiver validation is
     * on, so that a receiver status other than "success" shows up as a property difference.
     */
    private static final String MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY = "http://garravan.com/testing/virtual-property|MessageStatus";

    private final DiffHelper diffHelper;
    private final MessageDao messageDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final BlobStoreService blobStoreService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final AuditService auditService;
    private final IntegrationObjectService integrationObjectService;
    private final MessagePropertiesComparisonService messagePropertiesComparisonService;
    /**
     * Used only to post work to the seda endpoint in compareTestRunResults.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Runs in one transaction, so the test run updates made in the loop are committed together
     * with the id searches. At least one of the three id collections must be non-empty, and at
     * least one test run must be found; otherwise IllegalArgumentException is thrown.
     */
    @Transactional
    public List<Pair<String, String>> findAndPrepareTestingResultsForComparison(
        CompareTestRunResultsRequest request,
        String organizationId
    ) {
        log.debug("#findAndPrepareTestingResultsForComparison(CompareTestRunResultsRequest request, String organizationId): {}, {}", request, organizationId);
        // The same false flag is passed to every DAO and service call in this method.
        boolean batchMode = false;

        if (CollectionUtils.isEmpty(request.getTestCaseIds()) && CollectionUtils.isEmpty(request.getTestRunIds()) && CollectionUtils.isEmpty(request.getTestSuiteRunIds())) {
            throw new IllegalArgumentException("Request must contain at least one of collections configured: testCaseIds, testRunIds, testSuiteRunIds");
        }

        // Accumulates runs from up to three searches, all limited to the given organization.
        Set<TestRun> collectedTestRuns = new HashSet<>();
        if (CollectionUtils.isNotEmpty(request.getTestCaseIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestCaseIds(request.getTestCaseIds());
            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        if (CollectionUtils.isNotEmpty(request.getTestSuiteRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestingTemplateRunIds(request.getTestSuiteRunIds());
            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        // Explicit test run ids are searched last so that runs already loaded through test cases
        // or suite runs can be removed from the query.
        if (CollectionUtils.isNotEmpty(request.getTestRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria
                .setTestRunIds(
                    ListUtils.subtract(
                        request.getTestRunIds(),
                        Utils.getValuesList(collectedTestRuns, AbstractEntity::getId)
                    )
                );

            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        if (CollectionUtils.isEmpty(collectedTestRuns)) {
            throw new IllegalArgumentException("Test Runs were not found by request " + request);
        }

        // Every collected run's test object is loaded in one search and keyed by id, so the loop
        // below looks each one up without further queries.
        Set<String> testIntegrationObjectIds = Utils.getValuesSet(collectedTestRuns, TestRun::getTestObjectId);

        IntegrationObjectSearchCriteria testIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        testIntegrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(testIntegrationObjectIds));
        // Asks the search to populate each integration object's test configuration, which the loop
        // reads as the current values.
        testIntegrationObjectSearchCriteria.setInitTestConfiguration(true);
        Map<String, IntegrationObject> testIntegrationObjectsMap = Utils.buildMapFromList(
            integrationObjectService.searchByCriteria(testIntegrationObjectSearchCriteria, batchMode),
            AbstractEntity::getId,
            IntegrationObject::getSelf
        );

        List<Pair<String, String>> testRunIdToTestRunResultIdPairs = new ArrayList<>();
        for (TestRun testRun : collectedTestRuns) {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            IntegrationObject.TestConfiguration usedTestConfigurationOfTestRun = testRunAdditionalData.getUsedTestConfiguration();

            // The map lookup assumes each run's test object id was returned by the search above.
            IntegrationObject.TestConfiguration actualTestConfigurationFromIntegrationObject = testIntegrationObjectsMap.get(testRun.getTestObjectId()).getTestConfiguration();

            // An integration object without its own test configuration falls back to the default
            // Pro test configuration, so the copy below always has a source.
            if (actualTestConfigurationFromIntegrationObject == null) {
                actualTestConfigurationFromIntegrationObject = IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
            }

            // Overwrites the configuration stored on the run with the integration object's current
            // settings, so a rerun comparison uses today's settings rather than those in force
            // when the run executed.
            usedTestConfigurationOfTestRun.setComparisonStrategyType(actualTestConfigurationFromIntegrationObject.getComparisonStrategyType());
            usedTestConfigurationOfTestRun.setEdiMessageCorrelationKey(actualTestConfigurationFromIntegrationObject.getEdiMessageCorrelationKey());
            usedTestConfigurationOfTestRun.setEdiFunctionalGroupCorrelationKey(actualTestConfigurationFromIntegrationObject.getEdiFunctionalGroupCorrelationKey());
            usedTestConfigurationOfTestRun.setItemIgnoreExpressions(actualTestConfigurationFromIntegrationObject.getItemIgnoreExpressions());
            usedTestConfigurationOfTestRun.setCollectionItemIdentificationRules(actualTestConfigurationFromIntegrationObject.getCollectionItemIdentificationRules());
            usedTestConfigurationOfTestRun.setMessagePropertiesIgnoreExpressions(actualTestConfigurationFromIntegrationObject.getMessagePropertiesIgnoreExpressions());
            usedTestConfigurationOfTestRun.setUseExpectedMessageEncodingDuringComparison(actualTestConfigurationFromIntegrationObject.isUseExpectedMessageEncodingDuringComparison());
            usedTestConfigurationOfTestRun.setUseAlphaNumericOrderNumber(actualTestConfigurationFromIntegrationObject.isUseAlphaNumericOrderNumber());
            usedTestConfigurationOfTestRun.setDontCalculateOrderNumberForSingleEntry(actualTestConfigurationFromIntegrationObject.isDontCalculateOrderNumberForSingleEntry());
            usedTestConfigurationOfTestRun.setIgnoreXmlAttributes(actualTestConfigurationFromIntegrationObject.isIgnoreXmlAttributes());
            usedTestConfigurationOfTestRun.setCompareXmlAttributes(actualTestConfigurationFromIntegrationObject.isCompareXmlAttributes());
            usedTestConfigurationOfTestRun.setTrimWhitespacesInXmlBeforeComparison(actualTestConfigurationFromIntegrationObject.isTrimWhitespacesInXmlBeforeComparison());
            usedTestConfigurationOfTestRun.setValidateReceiverIntegration(actualTestConfigurationFromIntegrationObject.isValidateReceiverIntegration());
            usedTestConfigurationOfTestRun.setDefineHeadersFromInboundMessageToSendForcibly(actualTestConfigurationFromIntegrationObject.isDefineHeadersFromInboundMessageToSendForcibly());
            usedTestConfigurationOfTestRun.setHeadersToSendForcibly(actualTestConfigurationFromIntegrationObject.getHeadersToSendForcibly());

            // Looks up the comparison settings for this run's message, partner, test case and test
            // object; the lookup itself decides which record fits best.
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                testRun.getMessage(),
                testRun.getPartner(),
                testRun.getTestCaseId(),
                testRunAdditionalData.getTestObjectId(),
                batchMode
            );

            if (comparisonSettings != null) {
                log.debug("comparison settings are found for testObjectId = {}, message = {}, partner = {}, testCaseId = {}",
                    testRunAdditionalData.getTestObjectId(), testRun.getMessage(), testRun.getPartner(), testRun.getTestCaseId());
                // Applied after the integration object copy, so values taken from comparison
                // settings override it; the settings id and title are recorded on the run.
                usedTestConfigurationOfTestRun.copyFromComparisonSettings(comparisonSettings.getComparisonSettingsData());
                testRunAdditionalData.setUsedComparisonSettingsId(comparisonSettings.getComparisonSettingsData().getId());
                testRunAdditionalData.setUsedComparisonSettingsTitle(comparisonSettings.getComparisonSettingsData().getTitle());
            } else if (testRunAdditionalData.getUsedComparisonSettingsId() != null) {
                testRunAdditionalData.setUsedComparisonSettingsId(null);
                testRunAdditionalData.setUsedComparisonSettingsTitle(null);
            }

            // The deserialized additional data was changed in place; serializing before the update
            // is what writes those changes, and compareTestRunResult later reloads the run and
            // reads this configuration.
            testRun.serializeAdditionalData();
            testRunDao.update(testRun, batchMode);

            // One criteria object is reused for several searches, changing only the status between
            // them; ids are collected in a set so a result is listed once.
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));

            Set<String> testRunResultIds = new HashSet<>();
            testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.RECEIVED);
            testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));

            // add all testRunResults with NOT_COMPARED status even if skipAlreadyComparedResults is set,
            // other testRunResults in ERROR/SUCCESS state will be skipped from comparison pipeline
            testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_COMPARED);
            testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));

            // Status selection: by default RECEIVED, NOT_COMPARED, ERROR and SUCCESS are taken.
            // With skipOnlySuccessfullyComparedResults, SUCCESS is left out; this flag wins if
            // both flags are set. With only skipAlreadyComparedResults, just RECEIVED and
            // NOT_COMPARED remain. NOT_RECEIVED is never searched.
            if (request.isSkipOnlySuccessfullyComparedResults()) {
                testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.ERROR);
                testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));
            } else if (!request.isSkipAlreadyComparedResults()) {
                testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.ERROR);
                testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));

                testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.SUCCESS);
                testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));
            }

            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                for (String testRunResultId : testRunResultIds) {
                    testRunIdToTestRunResultIdPairs.add(new ImmutablePair<>(testRun.getId(), testRunResultId));
                }
            }
        }

        // Each pair is (test run id, test run result id); a run without matching results adds
        // nothing, so the list can be empty.
        return testRunIdToTestRunResultIdPairs;
    }

    /**
     * Camel binds the list from the message body and organizationId from a header. An empty or
     * null list sends nothing.
     */
    public void compareTestRunResults(
        @Body List<Pair<String, String>> testRunIdToTestRunResultIdPairs,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#compareTestRunResults(List<Pair<String,String>> testRunIdToTestRunResultIdPairs, String organizationId): {} items", CollectionUtils.size(testRunIdToTestRunResultIdPairs));
        log.trace("#compareTestRunResults(List<Pair<String,String>> testRunIdToTestRunResultIdPairs, String organizationId): {}, {}", testRunIdToTestRunResultIdPairs, organizationId);

        if (CollectionUtils.isNotEmpty(testRunIdToTestRunResultIdPairs)) {
            Map<String, Object> headers = new HashMap<>();
            // The false flag matches the header compareTestRunResult reads, so results still in
            // NOT_RECEIVED status are skipped with a trace log instead of raising an exception.
            headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
            headers.put("organizationId", organizationId);

            // InOnly to a seda endpoint queues the pairs and returns without waiting for any
            // comparison to run.
            producerTemplate.sendBodyAndHeaders(
                "seda:testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairs",
                ExchangePattern.InOnly,
                testRunIdToTestRunResultIdPairs,
                headers
            );
        }
    }

    /**
     * Works in one transaction: load the result and its run, compare, store or update the
     * comparison blob, save the result, then write an audit entry. A missing result or run only
     * logs a warning and returns.
     */
    @Transactional
    public void compareTestRunResult(
        String testRunResultId,
        @Header("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus") boolean throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus
    ) {
        log.debug("#compareTestRunResult(String testRunResultId, boolean throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus): {}, {}",
            testRunResultId, throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus);
        boolean batchMode = false;

        try {
            TestRunResult testRunResult = testRunResultDao.getById(testRunResultId, batchMode);
            if (testRunResult == null) {
                log.warn("Test run result with id {} wasn't found.", testRunResultId);
                return;
            }

            // A result not yet received has nothing to compare. The caller's flag decides between
            // raising an exception and returning quietly.
            if (testRunResult.getResultStatus().equals(TestRunResultStatus.NOT_RECEIVED)) {
                if (throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus) {
                    // This exception is thrown without a throws clause, so it is unchecked; it is
                    // rethrown below and leaves the transactional method.
                    throw new TestRunResultIsNotReadyForComparisonException(
                        String.format("TestRunResult %s (test run id: %s) has NOT_RECEIVED status and it's not ready for comparison.", testRunResult.getId(), testRunResult.getTestRunId())
                    );
                } else {
                    log.trace("TestRunResult {} (test run id: {}) has NOT_RECEIVED status and can't be compared.", testRunResult.getId(), testRunResult.getTestRunId());
                    return;
                }
            }

            TestRun testRun = testRunDao.getById(testRunResult.getTestRunId(), batchMode);
            if (testRun == null) {
                log.warn("Test run entity with id {} wasn't found.", testRunResult.getTestRunId());
                return;
            }

            // A false return means the diff did not run, for example when the expected message is
            // missing. processComparison has then already set NOT_COMPARED, and the update below
            // saves that status.
            MessagesComparisonResult messagesComparisonResult = processComparison(testRun, testRunResult);

            // The blob is written whenever the comparison ran, whether the payloads matched or
            // not. A result that already has a comparison result id gets its existing entry
            // overwritten instead of a new one.
            if (messagesComparisonResult.isComparedSuccessfully()) {
                if (testRunResult.getCompareResultId() == null) {
                    insertComparisonResultEntry(testRunResult, batchMode);
                } else {
                    updateComparisonResultEntry(testRunResult, batchMode);
                }
            }

            // Cleared on every comparison that reaches this point, including ones that ended
            // NOT_COMPARED.
            testRunResult.setCoveredByReport(false);
            testRunResultDao.update(testRunResult, batchMode);

            // The audit text carries the status produced by this comparison and is saved in the
            // current transaction, so it commits or rolls back with the result update.
            AuditEntry testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM",
                EventName.CHANGED,
                "Test Run Result was changed. Result Status: " + testRunResult.getResultStatus(),
                testRunResult.getOrganizationId()
            );
            AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
            auditService.saveInTheSameTransaction(testRunResultAuditEntry);
        } catch (TestRunResultIsNotReadyForComparisonException ex) {
            log.warn(ex.getMessage());

            // Only this exception type is rethrown; the catch below logs any other exception,
            // including the IOException from the blob helpers, without rethrowing it.
            throw ex;
        } catch (Exception ex) {
            log.error(
                String.format("Error occurred while comparison of testing result %s: %s",
                    testRunResultId, ExceptionUtils.getMessage(ex)
                ),
                ex
            );
        }
    }

    /**
     * Payloads are compared as stored, without encoding; this is the path compareTestRunResult
     * uses.
     */
    public MessagesComparisonResult processComparison(TestRun testRun, TestRunResult testRunResult) {
        return processComparison(testRun, testRunResult, false);
    }

    /**
     * With encodeData, the XML and JSON payloads are encoded before they are compared.
     */
    public MessagesComparisonResult processComparison(TestRun testRun, TestRunResult testRunResult, boolean encodeData) {
        // Never throws for comparison errors. Every failure becomes a NOT_COMPARED status on
        // testRunResult and a false result with a message, and the caller decides what to save.
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        try {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(testRun.getOrganizationId());
            testCaseSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria);
            // The test case supplies the message and partner values written into the report item;
            // if the search finds no test case, get(0) throws and the catch below turns that into
            // NOT_COMPARED.
            TestCase testCase = testCases.get(0);
            String messageProperty = testCase.getMessage();
            String partnerProperty = testCase.getPartner();

            Message outboundMessage = messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), testRunResult.getOrganizationId());

            // The expected message is looked up within the result's organization. When it is
            // absent, only the status changes; unlike the catch branch, any stored comparison
            // error in the additional data stays as it was.
            if (outboundMessage == null) {
                String errorMsg = String.format(
                    "Outbound message with id %s for testcase %s not found!",
                    testRunResult.getExpectedMessageId(), testRun.getTestCaseId()
                );
                testRunResult.setResultStatus(TestRunResultStatus.NOT_COMPARED);
                log.error(errorMsg);

                return new MessagesComparisonResult(false, errorMsg);
            }

            // Both payload blobs are attached in decompressed form before compareResult, which
            // reads the bytes, file type and encoding from these entries.
            outboundMessage.setPayloadEntry(blobStoreEntryDao.getDecompressedEntry(outboundMessage.getPayloadId(), testRunResult.getOrganizationId()));
            testRunResult.setPayloadEntry(blobStoreEntryDao.getDecompressedEntry(testRunResult.getPayloadId(), testRunResult.getOrganizationId()));

            // Both ignore lists come from the configuration saved on the run by
            // findAndPrepareTestingResultsForComparison.
            List<String> itemIgnoreList = splitExpression(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions());
            List<String> messagePropertiesIgnoreList = splitExpression(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions());

            ReceivedReportEntryItem compareResult = compareResult(testRun, messagePropertiesIgnoreList, itemIgnoreList,
                testRunAdditionalData.getUsedTestConfiguration().getCollectionItemIdentificationRules(),
                messageProperty, partnerProperty, outboundMessage, testRunResult, encodeData);

            // The report item is serialized onto the result; compareTestRunResult later writes
            // this string into the blob store. The receiving date is set to the moment of
            // comparison.
            testRunResult.setComparisonResult(TestRunResult.serializeCompareResult(compareResult));
            testRunResult.setReceivingDate(new Date());
        } catch (Exception ex) {
            String errorMsg = String.format(
                "Error occurred while comparing result:\n" +
                    "Test Run Result Id: %s\n" +
                    "Test Integration Object Title: %s\n" +
                    "Actual Message Interface:%s\n" +
                    "Error message: %s.\n" +
                    " Stack trace: \n %s",
                testRunResult.getId(), testRun.getTestObjectTitle(), Message.buildTitleFromAdditionalData(testRunResult.getDeserializedAdditionalData()),
                ex.getMessage(), ExceptionUtils.getStackTrace(ex)
            );
            log.error(errorMsg);
            // The short exception message is kept in the result's additional data, and the full
            // text with stack trace goes only to the log and the returned result.
            testRunResult.setResultStatus(TestRunResultStatus.NOT_COMPARED);
            testRunResult.getDeserializedAdditionalData().setComparisonError(ExceptionUtils.getMessage(ex));

            testRunResult.serializeAdditionalData();

            return new MessagesComparisonResult(false, errorMsg);
        }

        // True means the comparison completed; whether payloads matched is in the result status
        // set by compareResult.
        return new MessagesComparisonResult(true, null);
    }

    private List<String> splitExpression(String expressions) {
        // Splits on ";" into a mutable list. Example: "a;b;" gives [a, b] because trailing empty
        // parts are dropped, while "a;;b" gives [a, "", b]. Null or blank input gives an empty
        // list.
        return StringUtils.isNotBlank(expressions) ? new ArrayList<>(Arrays.asList(expressions.split(";"))) : new ArrayList<>();
    }

    /**
     * encodeData is false when a result is compared and stored, so the payloads reach the diff
     * unencoded there.
     */
    private ReceivedReportEntryItem compareResult(TestRun testRun,
                                                  List<String> messagePropertiesIgnoreList,
                                                  List<String> itemIgnoreList,
                                                  List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
                                                  String messageProperty,
                                                  String partnerProperty,
                                                  Message originOutboundMessage,
                                                  TestRunResult testRunResult,
                                                  boolean encodeData) {
        // Sets the result status and returns the report item, or throws when file types or the
        // chosen strategy do not fit; processComparison catches that.
        IntegrationObject.TestConfiguration testConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
        // The report item is filled from the result and the test case's message and partner before
        // any differences are added.
        ReportEntryItem.fill(receivedReportEntryItem, testRunResult, messageProperty, partnerProperty);

        Map<String, String> expectedMessageProperties = originOutboundMessage.extractMessagePropertiesAsMap();
        Map<String, String> actualMessageProperties = testRunResult.extractMessagePropertiesAsMap();
        // Only when receiver validation is on and messages were retrieved through the SAP log
        // module or PI message log: the expected side gets "success" and the actual side gets the
        // result's recorded status, so any other status differs.
        if (testConfiguration.isValidateReceiverIntegration() &&
            testRun.getDeserializedAdditionalData().getProMessagesRetrievingWay().isSapLogModuleOrPiMessageLog()) {
            expectedMessageProperties.put(MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY, "success");
            actualMessageProperties.put(MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY, testRunResult.getDeserializedAdditionalData().getAfdStatus());
        }

        // The forcibly sent headers are passed only when they are defined from the inbound
        // message; otherwise an empty list is passed.
        List<String> messagePropertiesComparisonResult = messagePropertiesComparisonService.compareMessageProperties(
            expectedMessageProperties, actualMessageProperties,
            messagePropertiesIgnoreList,
            testConfiguration.isDefineHeadersFromInboundMessageToSendForcibly()
                ? testConfiguration.getHeadersToSendForcibly() : Collections.emptyList()
        );
        // Property differences go to the dynamic configuration list for messages from the PRO
        // platform and to the message properties list otherwise. Both lists count toward the
        // status at the end.
        if (originOutboundMessage.getDeserializedAdditionalData().getSourceSystemPlatform().equals(Platform.PRO)) {
            receivedReportEntryItem.getDynamicConfigurationDifferences().addAll(messagePropertiesComparisonResult);
        } else {
            receivedReportEntryItem.getMessagePropertiesDifferences().addAll(messagePropertiesComparisonResult);
        }

        byte[] expectedPayload = originOutboundMessage.getPayloadEntry().getPayload();
        byte[] actualPayload = testRunResult.getPayloadEntry().getPayload();

        FileType expectedPayloadFileType = originOutboundMessage.getPayloadEntry().getDeserializedAdditionalData().getFileType();
        FileType actualPayloadFileType = testRunResult.getPayloadEntry().getDeserializedAdditionalData().getFileType();
        // Each side is encoded according to its own file type, and types other than XML and JSON
        // pass through unchanged.
        if (encodeData) {
            if (FileType.XML.equals(expectedPayloadFileType)) {
                expectedPayload = PayloadEncoder.encodeXml(expectedPayload);
            } else if (FileType.JSON.equals(expectedPayloadFileType)) {
                expectedPayload = PayloadEncoder.encodeJson(expectedPayload);
            }

            if (FileType.XML.equals(actualPayloadFileType)) {
                actualPayload = PayloadEncoder.encodeXml(actualPayload);
            } else if (FileType.JSON.equals(actualPayloadFileType)) {
                actualPayload = PayloadEncoder.encodeJson(actualPayload);
            }
        }

        FileType comparisonStrategyType;
        // With AUTO, the expected payload's type picks the strategy, and both payloads must have
        // the same type; Spring's Assert throws IllegalArgumentException otherwise.
        if (CompareType.AUTO.equals(testConfiguration.getComparisonStrategyType())) {
            comparisonStrategyType = expectedPayloadFileType;
            Assert.isTrue(expectedPayloadFileType.equals(actualPayloadFileType), String.format(
                "Expected payload file type %s doesn't match actual payload file type %s.",
                expectedPayloadFileType.name(),
                actualPayloadFileType.name()
            ));
        } else {
            // An explicit strategy is mapped to the FileType of the same name and must be
            // compatible with the expected payload's type. The actual payload's type is not
            // checked on this path.
            if (!DocumentHelper.areCompatibleForComparing(expectedPayloadFileType, FileType.valueOf(testConfiguration.getComparisonStrategyType().name()))) {
                throw new ApplicationException(
                    String.format(
                        "Defined comparison type %s is not compatible with actual document type %s. Comparison cannot be processed.",
                        testConfiguration.getComparisonStrategyType().name(), expectedPayloadFileType.name()
                    )
                );
            }
            comparisonStrategyType = FileType.valueOf(testConfiguration.getComparisonStrategyType().name());
        }

        ComparisonParameters comparisonParameters = new ComparisonParameters();

        // The block size array is set only for the text and binary strategies; the other
        // strategies keep the defaults of ComparisonParameters.
        if (comparisonStrategyType.equals(FileType.TEXT) || comparisonStrategyType.equals(FileType.BINARY)) {
            comparisonParameters.setArrayOfCountsCharsInComparingBlock(new int[]{0, 100});
        }

        comparisonParameters.setExpectedMessageEncoding(originOutboundMessage.getPayloadEntry().getEncoding());
        // With useExpectedMessageEncodingDuringComparison, the actual payload is read with the
        // expected message's encoding instead of its own.
        if (testConfiguration.isUseExpectedMessageEncodingDuringComparison()) {
            comparisonParameters.setActualMessageEncoding(comparisonParameters.getExpectedMessageEncoding());
        } else {
            comparisonParameters.setActualMessageEncoding(testRunResult.getPayloadEntry().getEncoding());
        }

        if (EDI_TYPES.contains(comparisonStrategyType)) {
            comparisonParameters.setGroupCorrelationKey(testConfiguration.getEdiFunctionalGroupCorrelationKey());
            comparisonParameters.setMessageCorrelationKey(testConfiguration.getEdiMessageCorrelationKey());
        }

        comparisonParameters.setCompareXmlAttributes(testConfiguration.isCompareXmlAttributes());
        comparisonParameters.setIgnoreXmlAttributes(testConfiguration.isIgnoreXmlAttributes());
        comparisonParameters.setTrimWhitespacesInXml(testConfiguration.isTrimWhitespacesInXmlBeforeComparison());

        // The diff runs on the possibly encoded payloads with the chosen strategy, item ignore
        // expressions and collection identification rules.
        DiffReport diffReport = diffHelper.compareAndBuildReport(expectedPayload,
            actualPayload,
            comparisonStrategyType,
            itemIgnoreList,
            comparisonParameters,
            collectionItemIdentificationRules
        );

        // Reaching this line means the diff completed, so an error left by an earlier failed
        // attempt is cleared and written back into the additional data.
        testRunResult.getDeserializedAdditionalData().setComparisonError(null);
        testRunResult.serializeAdditionalData();

        // SUCCESS requires no payload difference and both property difference lists empty. Any
        // single difference gives ERROR, and the diff report is attached in both cases.
        if (!diffReport.isDiffExists() && CollectionUtils.isEmpty(receivedReportEntryItem.getDynamicConfigurationDifferences()) && CollectionUtils.isEmpty(receivedReportEntryItem.getMessagePropertiesDifferences())) {
            testRunResult.setResultStatus(TestRunResultStatus.SUCCESS);
            receivedReportEntryItem.setDifferences(diffReport);
            receivedReportEntryItem.setTestRunResultStatus(TestRunResultStatus.SUCCESS);
        } else {
            testRunResult.setResultStatus(TestRunResultStatus.ERROR);
            receivedReportEntryItem.setTestRunResultStatus(TestRunResultStatus.ERROR);
            receivedReportEntryItem.setDifferences(diffReport);
        }

        return receivedReportEntryItem;
    }

    /**
     * Creates a compressed COMPARISON_RESULT entry from the serialized report and links its id to
     * the result. The result itself is saved by compareTestRunResult after this returns.
     */
    private void insertComparisonResultEntry(TestRunResult testRunResult, boolean batchMode) throws IOException {
        BlobStoreEntry comparisonResultEntry = new BlobStoreEntry();
        comparisonResultEntry.setOrganizationId(testRunResult.getOrganizationId());
        comparisonResultEntry.setEntryType(BlobStoreEntryType.COMPARISON_RESULT);
        comparisonResultEntry.setPayload(testRunResult.getComparisonResult());
        comparisonResultEntry.compress();
        comparisonResultEntry.setCreationDate(new Date());
        testRunResult.setCompareResultId(comparisonResultEntry.getId());

        blobStoreEntryDao.insert(comparisonResultEntry, batchMode);
    }

    private void updateComparisonResultEntry(TestRunResult testRunResult, boolean batchMode) throws IOException {
        // Overwrites the entry already linked to the result, within the result's organization, so
        // repeated comparisons reuse one blob entry.
        BlobStoreEntry comparisonResultEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getCompareResultId(), testRunResult.getOrganizationId(), batchMode);
        comparisonResultEntry.setPayload(testRunResult.getComparisonResult());
        // The new payload is the raw serialized report, so the flag is reset before compress runs
        // on it.
        comparisonResultEntry.setCompressed(false);
        comparisonResultEntry.compress();

        blobStoreEntryDao.update(comparisonResultEntry, batchMode);
    }

}
