/*
 * Creates a new test case from chosen results of a test run, and groups recorded messages into
 * inbound messages and outbound groups. createTestCaseByTestRunResults loads the run, its results
 * and the test case the run executed. It inserts a new test case with that source's settings,
 * copies the source's inbound messages of the results' groups, and turns each result into an
 * expected outbound message. It then writes an audit entry, all in one transaction.
 * groupAndFilterMessages is a static helper that splits messages by group, filters outbound
 * messages by the agent object's run-step settings, and caps or prunes the groups.
 */
package com.garravan.irt.service.testcase.entry;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.testing.testcase.application.TestCaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds test cases out of recorded messages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseCreationService {

    private final TestRunService testRunService;
    private final TestCaseService testCaseService;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final MessageDataService messageDataService;
    private final AuditService auditService;

    /**
     * A new test case of the test run's test object made of the chosen results of the run: the
     * inbound messages of their groups (copied from the run's test case) and the received results
     * as the expected outbound messages.
     */
    @Transactional
    public TestCase createTestCaseByTestRunResults(String testRunId, List<String> testRunResultIds, String organizationId, String currentUserName) {
        log.debug("#createTestCaseByTestRunResults: {}, {}, {}", testRunId, testRunResultIds, organizationId);
        // An empty selection fails here, before the run is looked up or anything is inserted.
        if (testRunResultIds == null || testRunResultIds.isEmpty()) {
            throw new ApplicationException("Test run results for the new test case must be not empty");
        }
        TestRun testRun = testRunService.getByIdAndOrganizationId(testRunId, organizationId);
        List<TestRunResult> testRunResults = testCaseService.searchTestRunResults(testRunId, testRunResultIds, organizationId);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // The run points at the test case it executed; that test case supplies the settings and
        // inbound messages copied below.
        testCaseSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        // Only one id is searched, so at most the first match is used; no match stops creation
        // with an error naming both the test case and the run.
        TestCase sourceTestCase = testCaseDao.searchByCriteria(testCaseSearchCriteria, false).stream().findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Cannot find test case %s of test run %s", testRun.getTestCaseId(), testRunId)));

        TestCase testCase = new TestCase();
        testCase.setOrganizationId(organizationId);
        // E.g. source title "Order sync" and run title "Nightly run" give "Order sync (from
        // Nightly run)".
        testCase.setTitle(String.format("%s (from %s)", sourceTestCase.getTitle(), testRun.getEntityTitle()));
        // Agent, message, partner, landscape, types and confidentiality flag are taken over
        // unchanged, so the new test case points at the same agent object and system as the
        // source.
        testCase.setAgentObjectId(sourceTestCase.getAgentObjectId());
        testCase.setAgentSystemId(sourceTestCase.getAgentSystemId());
        testCase.setMessage(sourceTestCase.getMessage());
        testCase.setPartner(sourceTestCase.getPartner());
        testCase.setLandscapeName(sourceTestCase.getLandscapeName());
        testCase.setTestCaseType(sourceTestCase.getTestCaseType());
        testCase.setProcessingType(sourceTestCase.getProcessingType());
        testCase.setHasConfidentialData(sourceTestCase.isHasConfidentialData());
        testCase.setCreationDate(new Date());
        testCase.setCreatedBy(currentUserName);
        // Inserted before any message, since every copied and created message below links to
        // testCase.getId().
        testCaseDao.insert(testCase, false);

        // the inbound messages of the chosen results' groups, each copied once
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        // Only the source's inbound messages are candidates; its outbound messages are not copied,
        // the run's results take their place below.
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(sourceTestCase.getId()));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // Several results may share a group; distinct keeps each group once, e.g. results in
        // groups g1, g1, g2 give [g1, g2].
        List<String> groupIds = testRunResults.stream().map(TestRunResult::getGroupId).distinct().toList();
        for (Message inboundMessage : messageDao.searchByCriteria(messageSearchCriteria, false)) {
            // A source message is taken only if one of the chosen results came from its group; the
            // source's other groups are left out.
            if (groupIds.contains(inboundMessage.getGroupId())) {
                // The loaded message itself becomes the copy: its id and recording request are
                // cleared and owner and creation stamp reset, so it can be stored as a message of
                // the new test case.
                inboundMessage.setId(null);
                inboundMessage.setTestCaseId(testCase.getId());
                inboundMessage.setRecordingRequestId(null);
                inboundMessage.setCreationDate(new Date());
                inboundMessage.setCreatedBy(currentUserName);
                // The copy takes the id of the payload that copyPayload returns for the source
                // payload id, not the source payload id itself.
                inboundMessage.setPayloadId(testCaseService.copyPayload(inboundMessage.getPayloadId(), organizationId).getId());
                // Additional data is stored before the message itself, in the same order the
                // outbound loop below uses.
                messageDataService.insertOrUpdateByMessageAdditionalData(inboundMessage);
                messageDao.insert(inboundMessage);
            }
        }
        // Every result becomes its own expected outbound message, even when results share a group;
        // e.g. two results of group g1 give one set of g1 inbound messages and two outbound
        // messages.
        for (TestRunResult testRunResult : testRunResults) {
            Message outboundMessage = testCaseService.createOutboundMessage(
                testCase.getId(), testRunResult, testCaseService.copyPayload(testRunResult, organizationId), currentUserName
            );
            messageDataService.insertOrUpdateByMessageAdditionalData(outboundMessage);
            messageDao.insert(outboundMessage);
        }

        // The entry is linked to the new test case and written in the same transaction as the
        // inserts above.
        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(currentUserName, EventName.CREATED, "Test Case was created from test run results", organizationId);
        AuditService.addTestCaseLinkToAuditEntry(auditEntry, testCase);
        auditService.saveInTheSameTransaction(auditEntry);
        return testCase;
    }

    /**
     * Groups recorded messages by message group, in order of first appearance: per group the
     * inbound messages, and the outbound messages by outbound group (the group id when a message
     * has none). Outbound messages of an integration flow whose run step the object's recording
     * configuration leaves out are dropped. A maxGroupCount above 0 keeps only that many groups;
     * onlyGroupsWithOutboundMessages drops groups left without outbound messages.
     */
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessages(
        List<Message> messages,
        int maxGroupCount,
        boolean onlyGroupsWithOutboundMessages,
        IntegrationObject agentObject
    ) {
        // The configuration may be null, and isRunStepRecorded then keeps every outbound message;
        // agentObject itself is dereferenced and must not be null.
        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = new LinkedHashMap<>();

        // Each entry maps a group id to a pair whose left side is put into the result as the
        // inbound messages and whose right side is filtered as the outbound messages.
        for (Map.Entry<String, MutablePair<List<Message>, List<Message>>> group : Message.splitMessagesByGroup(messages).entrySet()) {
            // The limit counts groups already kept, so groups skipped below don't use it up; e.g.
            // maxGroupCount 2 over A (no outbound), B, C, D with onlyGroupsWithOutboundMessages
            // gives B and C. A value of 0 or less means no limit.
            if (maxGroupCount > 0 && groupedMessages.size() >= maxGroupCount) {
                break;
            }
            Map<String, List<Message>> outboundGroups = new LinkedHashMap<>();
            for (Message outboundMessage : group.getValue().getRight()) {
                // For an agent object on platform PRO the run-step filter is not applied; on other
                // platforms a message whose step is filtered out is dropped before grouping.
                if (agentObject.getPlatform() != Platform.PRO && !isRunStepRecorded(outboundMessage, recordingConfiguration)) {
                    continue;
                }
                // A null or empty outbound group id falls back to the message group id, so all
                // such messages of a group land in one outbound group keyed by that group id.
                String outboundGroupId = StringUtils.defaultIfEmpty(outboundMessage.getOutboundGroupId(), group.getKey());
                outboundGroups.computeIfAbsent(outboundGroupId, id -> new ArrayList<>()).add(outboundMessage);
            }
            // Checked after filtering, so a group whose outbound messages were all filtered out
            // counts as empty too.
            if (onlyGroupsWithOutboundMessages && outboundGroups.isEmpty()) {
                continue;
            }
            // Inbound messages are passed on unfiltered; only the outbound side is filtered and
            // regrouped.
            groupedMessages.put(group.getKey(), new ImmutablePair<>(group.getValue().getLeft(), outboundGroups));
        }
        return groupedMessages;
    }

    private static boolean isRunStepRecorded(Message message, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if (recordingConfiguration == null) {
            return true;
        }
        Set<String> runStepsFilter = recordingConfiguration.getRunStepsFilter();
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        // The step is named by its step name, or by the model step id when the name is empty; with
        // both missing the step is never listed.
        String stepName = StringUtils.defaultIfEmpty(additionalData.getStepName(), additionalData.getModelStepId());
        // A null filter lists nothing.
        boolean listed = runStepsFilter != null && stepName != null && runStepsFilter.contains(stepName);
        // With INCLUDE_RUN_STEPS only listed steps are kept; with any other strategy, null
        // included, listed steps are dropped and the rest kept. E.g. filter {Map} keeps a Map step
        // under INCLUDE and drops it otherwise; a null filter under INCLUDE keeps nothing.
        return RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(recordingConfiguration.getRunStepsSelectionStrategy()) ? listed : !listed;
    }
}
