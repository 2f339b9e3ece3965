/*
 * Reads, deletes and edits test runs for one organization, with Hazelcast queues used when picking
 * message groups to resend. The detail lookup builds on the stored run by attaching its test
 * system agent, alerts, message-run status flags, integration objects and, for the PRO platform,
 * suggested scenario mappings. Deletion clears the rows that depend on the runs before the runs
 * themselves, and its blob entries last, with optional audit entries controlled by two
 * configuration flags. Ignore expressions and ignored steps are written either to the comparison
 * settings the run used or to the test integration object's serialized test configuration, which
 * is created when missing.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.request.IgnoreItemsRequest;
import com.garravan.irt.common.dto.response.GetTestRunsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.scenariomapping.ParsedScenarioMappingDto;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PossibleScenarioMapping;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.initialization.TestRunModelInitializationService;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.supporttool.AlertService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
public class TestRunService {

    private final AgentDao agentDao;

    private final IntegrationObjectDao integrationObjectDao;

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final RecordingRequestDao recordingRequestDao;

    private final MessageDataDao messageDataDao;

    private final TestRunResultDao testRunResultDao;

    private final TestRunDao testRunDao;

    private final ComparisonSettingsDao comparisonSettingsDao;

    private final MessageRunDao messageRunDao;

    private final RecordingRequestService recordingRequestService;

    private final IntegrationObjectService integrationObjectService;

    private final UserService userService;

    private final AuditService auditService;

    private final ScenarioMappingService scenarioMappingService;

    private final AlertService alertService;

    private final PartialTestCaseRunningService partialTestCaseRunningService;

    /**
     * Source of the two distributed maps, keyed by agent id, that the resend filter reads to skip
     * groups already queued or being sent.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Enables one audit entry covering all deleted test run results; the property defaults to
     * false when absent.
     */
    private final boolean enableAuditForTestRunResultsDeletion;

    /**
     * Enables one audit entry covering all deleted test runs; the property defaults to false when
     * absent.
     */
    private final boolean enableAuditForTestRunsDeletion;

    private final TestRunModelInitializationService testRunModelInitializationService;

    /**
     * Constructor injection; the two boolean properties fall back to false when they are not
     * configured.
     */
    public TestRunService(
        AgentDao agentDao,
        IntegrationObjectDao integrationObjectDao,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RecordingRequestDao recordingRequestDao,
        MessageDataDao messageDataDao,
        TestRunResultDao testRunResultDao,
        TestRunDao testRunDao,
        ComparisonSettingsDao comparisonSettingsDao,
        MessageRunDao messageRunDao,
        RecordingRequestService recordingRequestService,
        IntegrationObjectService integrationObjectService,
        UserService userService,
        AuditService auditService,
        ScenarioMappingService scenarioMappingService,
        AlertService alertService,
        PartialTestCaseRunningService partialTestCaseRunningService,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.audit.enable-audit-for-test-run-results-deletion:false}") boolean enableAuditForTestRunResultsDeletion,
        @Value("${irt.audit.enable-audit-for-test-runs-deletion:false}") boolean enableAuditForTestRunsDeletion,
        TestRunModelInitializationService testRunModelInitializationService
    ) {
        this.agentDao = agentDao;
        this.integrationObjectDao = integrationObjectDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDataDao = messageDataDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.messageRunDao = messageRunDao;
        this.recordingRequestService = recordingRequestService;
        this.integrationObjectService = integrationObjectService;
        this.userService = userService;
        this.auditService = auditService;
        this.scenarioMappingService = scenarioMappingService;
        this.alertService = alertService;
        this.partialTestCaseRunningService = partialTestCaseRunningService;
        this.hazelcastInstance = hazelcastInstance;
        this.enableAuditForTestRunResultsDeletion = enableAuditForTestRunResultsDeletion;
        this.enableAuditForTestRunsDeletion = enableAuditForTestRunsDeletion;
        this.testRunModelInitializationService = testRunModelInitializationService;
    }

    /**
     * Mutates the passed criteria: when both dates are set, they are widened to whole days before
     * the query, so a start at 14:30 becomes 00:00:00.000 and an end at 09:15 becomes 23:59:59.999
     * of its own day. If only one date is set, neither is touched.
     */
    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria) {
        log.debug("searchByCriteria(TestRunSearchCriteria testRunSearchCriteria): {}", testRunSearchCriteria);
        Date startDate = testRunSearchCriteria.getStartDate();
        Date endDate = testRunSearchCriteria.getEndDate();
        if (startDate != null && endDate != null) {
            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);
            testRunSearchCriteria.setStartDate(startDate);
            testRunSearchCriteria.setEndDate(endDate);
        }
        return testRunDao.searchByCriteria(testRunSearchCriteria, false);
    }

    /**
     * The sort column names are checked and the parameters wrapped before any query. The page and
     * the total count then run against the same adjusted filter, so the count matches the rows the
     * page was drawn from.
     */
    public GetTestRunsByFilterResponse getTestRunsByFilter(TestRunFilter testRunFilter) {
        log.debug("#getTestRunsByFilter(TestRunFilter testRunFilter): {}", testRunFilter);
        boolean batchMode = false;

        testRunFilter.validateSortEntitiesColumnNames();
        testRunFilter.wrapParams();

        Date startDate = testRunFilter.getStartDate();
        Date endDate = testRunFilter.getEndDate();
        if (startDate != null && endDate != null) {
            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);
            testRunFilter.setStartDate(startDate);
            testRunFilter.setEndDate(endDate);
        }

        List<TestRun> testRuns = testRunDao.selectByFilter(testRunFilter, batchMode);
        int totalCountOfTestRuns = testRunDao.getCountOfTestRunsByFilter(testRunFilter, batchMode);

        return new GetTestRunsByFilterResponse(totalCountOfTestRuns, testRuns);
    }

    /**
     * Convenience overload that throws when the run is missing and runs outside batch mode.
     */
    public TestRun getByIdWithoutResults(String testRunId, String organizationId) {
        return getByIdWithoutResults(testRunId, organizationId, true, false);
    }

    /**
     * Loads the stored run and then fills in derived data that the run row does not hold; with
     * throwException false, a missing run yields null instead of an ApplicationException.
     */
    public TestRun getByIdWithoutResults(String testRunId, String organizationId, boolean throwException, boolean batchMode) {
        log.debug("#getByIdWithoutResults(String testRunId, String organizationId, boolean throwException, boolean batchMode): {}, {}, {}, {}", testRunId, organizationId, throwException, batchMode);
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            if (throwException) {
                throw new ApplicationException(String.format("Test Run with id %s wasn't found!", testRunId));
            } else {
                return null;
            }
        }
        // The test system agent id comes from the run's deserialized additional data; the agent's
        // password is replaced by a stub right after, before the run is returned.
        testRun.setTestSystem(agentDao.getByIdAndOrganizationId(testRun.getDeserializedAdditionalData().getTestSystemAgentId(), organizationId));
        Agent.replacePasswordByStub(testRun.getTestSystem());
        // Suggestion failures are only logged, so an error there never prevents the detail view
        // from loading.
        try {
            // Suggestions are computed only for the PRO platform and only when the run counted at
            // least one unexpected message.
            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform()) && testRun.getUnexpectedMessagesCount() > 0) {
                suggestPossibleScenarioMappings(testRunId, organizationId, testRun);
            }
        } catch (Exception e) {
            log.warn("Cannot suggest possible scenario mappings: ", e);
        }
        // Attaches every alert recorded for this run.
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setTestRunId(testRunId);
        List<Alert> alerts = alertService.searchAlerts(alertSearchCriteria, batchMode);
        testRun.setAlerts(alerts);

        // The three flags come from every message run of this run; with no message runs each
        // anyMatch is false. For example, one run in MESSAGE_FAILED and none in SENT_WITH_ERROR
        // sets only the message-failed flag.
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
        boolean hasMessageRunsHavingSentWithErrorStatus = messageRuns.stream().anyMatch(messageRun -> MessageRunStatus.SENT_WITH_ERROR.equals(messageRun.getRunStatus()));
        boolean hasMessageRunsHavingMessageFailedStatus = messageRuns.stream().anyMatch(messageRun -> MessageRunStatus.MESSAGE_FAILED.equals(messageRun.getRunStatus()));
        boolean hasMessageRunsWithAggregation = messageRuns.stream().anyMatch(MessageRun::isAggregation);
        testRun.setHasMessageRunsHavingSentWithErrorStatus(hasMessageRunsHavingSentWithErrorStatus);
        testRun.setHasMessageRunsHavingMessageFailedStatus(hasMessageRunsHavingMessageFailedStatus);
        testRun.setHasMessageRunsWithAggregation(hasMessageRunsWithAggregation);
        // Both initializers take a list, so the single run is wrapped in one.
        testRunModelInitializationService.initTestIntegrationObjects(List.of(testRun), organizationId);
        testRunModelInitializationService.initSenderIntegrationObjectIfRequired(List.of(testRun), organizationId);
        return testRun;
    }

    /**
     * Each DateUtils setter returns a new Date, so the caller's Date is not modified; fields are
     * set in the JVM default time zone. Example: 10:42:07.350 with (23, 59, 59, 999) becomes
     * 23:59:59.999 on the same calendar day.
     */
    private Date initDate(Date date, int hours, int minutes, int seconds, int milliseconds) {
        date = DateUtils.setHours(date, hours);
        date = DateUtils.setMinutes(date, minutes);
        date = DateUtils.setSeconds(date, seconds);
        date = DateUtils.setMilliseconds(date, milliseconds);
        return date;
    }

    /**
     * Proposes scenario mappings by pairing senders of messages that were expected but not
     * received with senders of messages that arrived unexpectedly. Each side is a key
     * "partyID|componentID|interfaceName|interfaceNamespace", where a blank party id, name or
     * namespace becomes an empty string; e.g. blank party, component C1, name Order, blank
     * namespace gives "|C1|Order|".
     */
    private void suggestPossibleScenarioMappings(String testRunId, String organizationId, TestRun testRun) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        Set<String> possibleAgentSystemMappings = new HashSet<>();
        Set<String> possibleTestSystemMappings = new HashSet<>();
        for (TestRunResult testRunResult : testRunResults) {
            Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
            // NOT_RECEIVED results feed the agent-system side and UNEXPECTED results feed the
            // test-system side; results with any other status are ignored.
            if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
                possibleAgentSystemMappings.add(
                    String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                    )
                );
            } else if (TestRunResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
                possibleTestSystemMappings.add(
                    String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                    )
                );
            }
        }
        // Fetched once for the organization; when it is null no existing-mapping check is made and
        // every pair of differing keys is proposed.
        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, false);
        String agentSystemId = testRun.getAgentSystemId();
        String testSystemId = testRun.getTestSystemId();
        Set<PossibleScenarioMapping> possibleScenarioMappings = new HashSet<>();
        // Every agent-side key is paired with every test-side key, so 2 not-received keys and 3
        // unexpected keys give up to 6 candidates before the skips below.
        for (String possibleAgentSystemScenarioMapping : possibleAgentSystemMappings) {
            for (String possibleTestSystemScenarioMapping : possibleTestSystemMappings) {
                PossibleScenarioMapping possibleScenarioMapping = new PossibleScenarioMapping(
                    possibleAgentSystemScenarioMapping,
                    possibleTestSystemScenarioMapping
                );
                // A pair whose two keys are identical is not a remapping and is skipped.
                if (possibleTestSystemScenarioMapping.equals(possibleAgentSystemScenarioMapping)) {
                    continue;
                }
                if (scenarioMapping != null) {
                    // The lookup uses the agent system id, the agent-side key and the test system
                    // id; any match means a mapping for this key already exists, so the pair is
                    // skipped.
                    ParsedScenarioMappingDto parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(
                        agentSystemId,
                        possibleAgentSystemScenarioMapping,
                        testSystemId
                    );
                    if (parsedScenarioMappingDto != null) {
                        continue;
                    }
                    // When the test-side key ends in "||" (interface name and namespace both
                    // empty), a second lookup is made with the last two characters cut from the
                    // agent-side key; e.g. agent key "P|C1||" is retried as "P|C1".
                    if (possibleTestSystemScenarioMapping.endsWith("||")) {
                        parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(
                            agentSystemId,
                            possibleAgentSystemScenarioMapping.substring(0, possibleAgentSystemScenarioMapping.length() - 2),
                            testSystemId
                        );
                        if (parsedScenarioMappingDto != null) {
                            continue;
                        }
                    }
                }
                possibleScenarioMappings.add(
                    possibleScenarioMapping
                );
            }
        }

        // Always set, possibly to an empty set when nothing remains after the skips.
        testRun.setPossibleScenarioMappings(possibleScenarioMappings);
    }

    /**
     * Plain lookup without the enrichment done in getByIdWithoutResults; throws rather than
     * returning null.
     */
    public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find Test Run by id %s", testRunId));
        }
        return testRun;
    }

    /**
     * Assert.notEmpty throws IllegalArgumentException for a null or empty list. The runs are then
     * looked up within the organization, and only the runs found are passed on for deletion.
     */
    @Transactional
    public void deleteByIds(List<String> testRunIds, String organizationId) {
        log.debug("#deleteByIds(List<String> testRunIds, String organizationId): {}, {}", testRunIds, organizationId);
        Assert.notEmpty(testRunIds, "Test Run Ids must be not empty!");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        delete(testRuns, organizationId);
    }

    /**
     * Same flow as deleteByIds, except the runs are chosen by their test case ids.
     */
    @Transactional
    public void deleteByTestCaseIds(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteByTestCaseIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        Assert.notEmpty(testCaseIds, "Test Case Ids must be not empty!");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        delete(testRuns, organizationId);
    }

    /**
     * Deletes the given runs and everything tied to them, in an order where links go before the
     * rows they join and the run rows go before their blob entries. A null or empty list returns
     * at once, so nothing is queried, deleted or audited.
     */
    @Transactional
    public void delete(List<TestRun> testRuns, String organizationId) {
        log.debug("#delete(List<TestRun> testRuns, String organizationId): {}", organizationId);

        boolean batchMode = false;

        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }

        // The run ids drive every follow-up search below, so only data belonging to these runs is
        // touched.
        List<String> testRunIds = Utils.getValuesList(testRuns, AbstractEntity::getId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        // Blob ids start with each run's Excel report id; each result's payload and compare-result
        // ids are appended only when present.
        List<String> blobStoreEntryIds = Utils.getValuesList(testRuns, TestRun::getExcelReportId);
        testRunResults.forEach(
            testRunResult -> {
                if (testRunResult.getPayloadId() != null) {
                    blobStoreEntryIds.add(testRunResult.getPayloadId());
                }
                if (testRunResult.getCompareResultId() != null) {
                    blobStoreEntryIds.add(testRunResult.getCompareResultId());
                }
            }
        );

        // Message-run/result links are deleted by both the message run ids and the result ids, and
        // only then are the message runs deleted.
        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId).testRunIds(testRunIds).build();
        List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, false), AbstractEntity::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, false);

        List<String> testRunResultIds = Utils.getValuesList(testRunResults, AbstractEntity::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, false);
        messageRunDao.deleteByIds(messageRunIds, false);

        // Results and their message data are deleted only when the runs have results; the message
        // data ids are taken from those results.
        if (!testRunResultIds.isEmpty()) {
            testRunResultDao.deleteByIds(testRunResultIds, false);
            messageDataDao.deleteByIds(Utils.getValuesList(testRunResults, TestRunResult::getMessageDataId), false);

            // A missing current user name is recorded as "SYSTEM" in the audit entry.
            String currentUserName = userService.retrieveCurrentUserName(false);
            if (currentUserName == null) currentUserName = "SYSTEM";
            // A single entry lists a link for every deleted result, with singular or plural text
            // chosen by count. Errors are logged and swallowed so the deletion itself still goes
            // ahead, and the entry is written in the same transaction.
            if (enableAuditForTestRunResultsDeletion) {
                try {
                    AuditEntry testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                        currentUserName,
                        EventName.DELETED,
                        testRunResults.size() > 1 ? "Test Run Results were deleted" : "Test Run Result was deleted",
                        organizationId
                    );
                    testRunResults.forEach(testRunResult -> AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult));
                    auditService.saveInTheSameTransaction(testRunResultAuditEntry);
                } catch (Exception ex) {
                    log.error("Couldn't write audit entry for test run deletion: " + ex.getMessage(), ex);
                }
            }
        }

        // Recording requests opened for these runs are stopped before the runs disappear.
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);

        recordingRequestService.stopRecording(recordingRequestIds, organizationId);

        // Hands the runs to the partial-running service to clear queued message group data for
        // them, so the queue no longer holds groups of deleted runs.
        partialTestCaseRunningService.cleanTestMessageGroupDataQueueByTestRuns(testRuns, organizationId);

        // Run rows are deleted only after their results, message runs, links and recordings have
        // been handled.
        testRunDao.deleteByIds(testRunIds, false);

        // Blob entries go last and are skipped when no report, payload or compare-result id was
        // gathered.
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, false);
        }

        // Same audit pattern as for results: one entry linking every run, with singular or plural
        // text by count, and failures only logged.
        if (enableAuditForTestRunsDeletion) {
            String currentUserName = userService.retrieveCurrentUserName(false);
            if (currentUserName == null) currentUserName = "SYSTEM";
            try {
                AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                    currentUserName,
                    EventName.DELETED,
                    testRuns.size() > 1 ? "Test Runs were deleted" : "Test Run was deleted",
                    organizationId
                );
                testRuns.forEach(testRun -> AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun));
                auditService.saveInTheSameTransaction(testRunAuditEntry);
            } catch (Exception ex) {
                log.error("Couldn't write test run deletion audit entry log: " + ex.getMessage(), ex);
            }
        }

    }

    /**
     * Adds ignore expressions where this run takes its comparison rules from: the comparison
     * settings it used, if any, otherwise the test configuration of its test integration object.
     * Any failure, including the not-found cases inside the try, is rethrown as an
     * ApplicationException whose message starts with the adding-ignore-expression text.
     */
    @Transactional
    public void addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId) {
        log.debug("#addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId): {}, {}", ignoreItemsRequest, organizationId);
        boolean batchMode = false;
        // Validation runs before any lookup, so an invalid request reads nothing.
        ignoreItemsRequest.validate();

        TestRun testRun = testRunDao.getByIdAndOrganizationId(ignoreItemsRequest.getTestRunId(), organizationId, false);
        if (testRun == null) {
            throw new ApplicationException(String.format("Test run with id %s wasn't found!", ignoreItemsRequest.getTestRunId()));
        }

        try {
            // A run that recorded a comparison settings id has its expressions added to those
            // settings, and they are re-serialized before the update.
            if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {
                ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(
                    testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(),
                    organizationId,
                    false
                );
                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(),
                    ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );
                comparisonSettingsData.serializeAdditionalData();
                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            } else {
                // Without comparison settings the run's test integration object is loaded with its
                // object data; only the first match is used.
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
                integrationObjectSearchCriteria.setInitObjectData(true);
                List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);

                if (CollectionUtils.isEmpty(integrationObjects)) {
                    throw new ApplicationException("Test Integration object with id " + testRun.getTestObjectId() + " wasn't found!");
                }
                IntegrationObject testIntegrationObject = integrationObjects.get(0);

                ExternalConfigurationStoreEntry testConfigurationEntry = null;
                IntegrationObject.TestConfiguration testConfiguration = null;
                // An existing test configuration is read from its external store entry as UTF-8
                // text and deserialized; otherwise a new entry of type INT_OBJECT_TEST_CONFIG and
                // an empty configuration are prepared.
                if (testIntegrationObject.getTestConfigurationId() != null) {
                    testConfigurationEntry = externalConfigurationStoreEntryDao.getById(testIntegrationObject.getTestConfigurationId(), false);
                    testConfiguration = IntegrationObject.deserializeTestConfiguration(new String(testConfigurationEntry.getPayload(), StandardCharsets.UTF_8));
                } else {
                    testConfigurationEntry = new ExternalConfigurationStoreEntry();
                    testConfigurationEntry.setOrganizationId(organizationId);
                    testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
                    testConfiguration = new IntegrationObject.TestConfiguration();
                }

                // The configuration is copied into a temporary ComparisonSettingsData, the
                // expressions are added there, and the result is copied back, so both storage
                // forms go through the same addToIgnoreList logic.
                ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();
                testConfiguration.copyToComparisonSettings(comparisonSettingsData);

                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(), ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );

                testConfiguration.copyFromComparisonSettings(comparisonSettingsData);
                if (testIntegrationObject.getTestConfigurationId() != null) {
                    // The payload size is the UTF-8 byte length, which can exceed the character
                    // count: a 10-character text with one two-byte character stores 11 bytes.
                    testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
                    externalConfigurationStoreEntryDao.update(testConfigurationEntry, false);
                } else {
                    testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
                    // For a new entry the integration object is pointed at the entry's id, then
                    // the entry is inserted and the integration object updated so it references
                    // that entry.
                    testIntegrationObject.setTestConfigurationId(testConfigurationEntry.getId());

                    externalConfigurationStoreEntryDao.insert(testConfigurationEntry, false);
                    integrationObjectDao.update(testIntegrationObject, false);
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while adding ignore expression: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Chooses the same target as addToIgnoreList: the run's comparison settings when an id was
     * recorded, otherwise the test configuration of the test object id held in the run's
     * additional data.
     */
    @Transactional
    public void addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId) {
        log.debug("#addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId): {}, {}, {}", testRunId, stepsToIgnore, organizationId);
        boolean batchMode = false;
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, false);
        if (testRun == null) {
            throw new ApplicationException("Test run with id " + testRunId + " wasn't found!");
        }
        if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {
            addStepsToIgnoreForComparisonSettingsData(stepsToIgnore, testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(), organizationId, false);
        } else {
            addStepsToIgnoreForTestConfiguration(stepsToIgnore, testRun.getDeserializedAdditionalData().getTestObjectId(), organizationId, false);
        }
    }

    /**
     * Returns null both when the result does not exist and when it has no payload id; the payload
     * is looked up within the result's own organization.
     */
    public TestRunResult getTestRunResultWithPayloadById(String id) {
        log.debug("#getTestRunResultWithPayloadById(String id): {}", id);
        boolean batchMode = false;
        TestRunResult testRunResult = testRunResultDao.getById(id, false);
        if (testRunResult != null && testRunResult.getPayloadId() != null) {
            testRunResult.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), false));
            return testRunResult;
        }
        return null;
    }

    /**
     * The result is looked up within the given organization and its payload by id alone; null is
     * returned for a missing result or a result without a payload.
     */
    public TestRunResult getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        boolean batchMode = false;
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(id, organizationId, false);
        if (testRunResult != null && testRunResult.getPayloadId() != null) {
            testRunResult.setPayloadEntry(blobStoreEntryDao.getById(testRunResult.getPayloadId(), false));
            return testRunResult;
        }
        return null;
    }

    /**
     * Organization and agent ids come from Camel message headers and the run ids from the body.
     * Returns the groups of these runs that still have a NOT_SENT message run and are neither
     * queued nor being sent for the agent. Example: groups A, B and C with NOT_SENT runs for A and
     * C, and C already queued, yields only A.
     */
    public List<TestMessageGroupData> getTestMessageGroupDataListForResendMessages(@Header("organizationId") String organizationId,
                                                                                   @Header("agentId") String agentId,
                                                                                   List<String> testRunIds) {
        log.debug("#getAgentsToTestMessageGroupDataListMap(String organizationId, List<String> testRunIds): {}, {}", organizationId, testRunIds);
        boolean batchMode = false;

        // Starts from every message group of the runs; the two filters that follow remove entries
        // from this list in place.
        List<TestMessageGroupData> testMessageGroupDataList = testRunDao.selectMessagesForRegressionTestRunning(testRunIds, batchMode);

        // A fresh ArrayList is passed for the run ids, so the builder does not get the caller's
        // list.
        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId)
                .runStatus(MessageRunStatus.NOT_SENT)
                .testRunIds(new ArrayList<>(testRunIds))
                .build();
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);

        // NOT_SENT message runs become (testRunId, groupId) pairs held in a set for lookups.
        Set<TestMessageGroupData> notSendTestMessageGroupDataList = Utils.getValuesSet(messageRuns, messageRun -> new TestMessageGroupData(messageRun.getTestRunId(), messageRun.getMessageGroupId()));

        // The fully qualified commons-collections filter is used because CollectionUtils here
        // names the collections4 class; it keeps only the groups with a NOT_SENT pair.
        org.apache.commons.collections.CollectionUtils.filter(testMessageGroupDataList, notSendTestMessageGroupDataList::contains);

        filterTestMessageGroupDataList(testMessageGroupDataList, agentId);

        return testMessageGroupDataList;
    }

    /**
     * Stores the same error message on the message runs of every listed run id; both values come
     * from Camel headers.
     */
    public void handleErrorDuringTestRunning(@Header("testRunIds") List<String> testRunIds,
                                             @Header("errorMessage") String errorMessage) {
        testRunIds.forEach(testRunId -> messageRunDao.saveErrorMessageByTestRunId(testRunId, errorMessage, false));
    }

    // Drops groups that are already queued or currently being sent for the agent
    private void filterTestMessageGroupDataList(List<TestMessageGroupData> newTestMessageGroupDataList, String agentId) {
        // Mutates the passed list in place; nothing is returned.
        log.debug("#filterTestMessageGroupDataList(List<TestMessageGroupData> testMessageGroupDataList, String agentId): {}, {}", CollectionUtils.size(newTestMessageGroupDataList), agentId);

        // The queue map holds, per agent id, the groups waiting to be sent. The callback runs
        // through HazelcastUtils with a five-minute limit, and the two trailing strings are the
        // messages used for a lock timeout and for an interruption.
        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            testMessageGroupDataQueue,
            agentId,
            (testMessageGroupDataList, synchronizedMap) -> {
                // A null value means the agent has nothing queued, so the list is left as is.
                if (testMessageGroupDataList != null) {
                    CollectionUtils.filter(newTestMessageGroupDataList, testMessageGroupData -> !testMessageGroupDataList.contains(testMessageGroupData));
                }
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.", agentId)
        );

        // The second map holds the send data an agent is currently processing. It is reduced to
        // (testRunId, groupId) pairs so it can be compared with the group list, and matching
        // groups are dropped.
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            currentlyProcessedSendMessageDataQueue,
            agentId,
            (currentlyProcessedSendMessageDataList, synchronizedMap) -> {
                if (currentlyProcessedSendMessageDataList != null) {
                    Set<TestMessageGroupData> currentlyProcessedTestMessageGroupDataList = Utils.getValuesSet(currentlyProcessedSendMessageDataList,
                        sendMessageData -> new TestMessageGroupData(sendMessageData.getTestRunId(), sendMessageData.getGroupId()));

                    CollectionUtils.filter(newTestMessageGroupDataList, testMessageGroupData -> !currentlyProcessedTestMessageGroupDataList.contains(testMessageGroupData));
                }
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.", agentId)
        );

    }

    /**
     * When the settings already exclude steps and are not limited to finishing steps, the new
     * steps are merged into the existing filter. Otherwise the filter is replaced: with strategy
     * EXCLUDE_RUN_STEPS and filter {s1}, adding [s2] gives {s1, s2}, while under another strategy
     * {s1} is replaced by {s2} and use-only-finishing is cleared.
     */
    private void addStepsToIgnoreForComparisonSettingsData(List<String> stepsToIgnore, String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(usedComparisonSettingsId, organizationId, batchMode);
        if (!comparisonSettingsData.getDeserializedAdditionalData().isUseOnlyFinishingRunSteps() && RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(comparisonSettingsData.getDeserializedAdditionalData().getRunStepsSelectionStrategy())) {
            comparisonSettingsData.getDeserializedAdditionalData().getRunStepsFilter().addAll(stepsToIgnore);
        } else {
            comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(new HashSet<>(stepsToIgnore));
        }
        comparisonSettingsData.serializeAdditionalData();
        comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
    }

    /**
     * Looks up settings within the organization and throws ApplicationException when none match,
     * so callers never receive null.
     */
    private ComparisonSettingsData getComparisonSettingsData(String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = comparisonSettingsDao.selectComparisonSettingsDataById(usedComparisonSettingsId, organizationId, batchMode);

        if (comparisonSettingsData == null) {
            throw new ApplicationException(String.format("Comparison configuration with id %s wasn't found!", usedComparisonSettingsId));
        }

        return comparisonSettingsData;
    }

    /**
     * Same merge-or-replace rule as for comparison settings, applied to the test integration
     * object's configuration. The object is loaded with its test configuration initialized, and
     * only the first match is used.
     */
    private void addStepsToIgnoreForTestConfiguration(List<String> stepsToIgnore, String testObjectId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " wasn't found!");
        }
        IntegrationObject integrationObject = integrationObjects.get(0);

        if (integrationObject.getTestConfigurationId() != null) {
            // The store entry is read only so its payload can be rewritten; the configuration
            // itself comes already deserialized from the integration object.
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(
                integrationObject.getTestConfigurationId(),
                batchMode
            );

            IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
            // Merge into the current exclude filter, or replace it through
            // updateTestConfigurationWithExcludingRunSteps when another strategy or
            // use-only-finishing is active.
            if (!testConfiguration.isUseOnlyFinishingRunSteps() && RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(testConfiguration.getRunStepsSelectionStrategy())) {
                testConfiguration.getRunStepsFilter().addAll(stepsToIgnore);
            } else {
                updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);
            }

            // Re-serialized as UTF-8, with the payload size taken from the byte length, before the
            // update.
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);

        } else {
            // With no configuration yet, a new INT_OBJECT_TEST_CONFIG entry is built that holds
            // only the excluded steps. Its id is set on the integration object, then the entry is
            // inserted and the object updated to reference it.
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(organizationId);
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);

            IntegrationObject.TestConfiguration testConfiguration = new IntegrationObject.TestConfiguration();
            updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);

            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());

            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Switches a configuration to excluding exactly the given steps, clearing use-only-finishing;
     * the steps are copied into a new HashSet, so later changes to the caller's list do not reach
     * it.
     */
    private void updateTestConfigurationWithExcludingRunSteps(IntegrationObject.TestConfiguration testConfiguration, List<String> stepsToIgnore) {
        testConfiguration.setUseOnlyFinishingRunSteps(false);
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(new HashSet<>(stepsToIgnore));
    }
}
