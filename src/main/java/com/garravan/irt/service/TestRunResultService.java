/*
 * Reads, enriches and rewrites test run results scoped to an organization. Filter lookups attach
 * each result's inbound payload id and compute the group id integer representation. Baseline runs
 * get their order numbers remapped from old to new correlation ids. Manual interface mapping
 * merges an UNEXPECTED result into a matching NOT_RECEIVED result, deletes the unexpected one and,
 * after commit, hands the surviving id to a comparison route. Adapter framework data is fetched
 * over the connection properties of the run's agent, using the result's external message ids.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.request.ChangeInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.dto.response.GetMessagesByFilterResponse;
import com.garravan.irt.common.dto.response.GetTestRunResultsByFilterResponse;
import com.garravan.irt.common.dto.response.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Service for operations with TestRunResult
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunResultService {

    private final TestRunResultMapper testRunResultMapper;
    private final TestRunMapper testRunMapper;
    private final AgentMapper agentMapper;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final MessageService messageService;
    private final MessageDataService messageDataService;
    private final AdapterMessageMonitorService adapterMessageMonitorService;
    /**
     * Used only to send merged result ids to the comparison route once the surrounding transaction
     * commits.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Throws ApplicationException instead of returning null, so the change-interface and
     * adapter-data methods dereference the result without a null check. The organization id scopes
     * the lookup, so an id belonging to another organization also throws.
     */
    public TestRunResult getTestRunResultById(String id, String organizationId) {
        log.debug("#getTestRunResultById(String id, String organizationId): {}, {}", id, organizationId);
        TestRunResult testRunResult = testRunResultMapper.getByIdAndOrganizationId(id, organizationId);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find TestRunResult by id %s", id));
        }
        return testRunResult;
    }

    /**
     * Passes batchMode false to every DAO call. The total count is queried separately with the
     * same filter, so it can exceed the number of results returned for the page.
     */
    @Transactional
    public GetTestRunResultsByFilterResponse getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter) {
        log.debug("#getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter): {}", testRunResultFilter);
        boolean batchMode = false;
        List<TestRunResult> testRunResults = testRunResultDao.selectByFilter(testRunResultFilter, batchMode);
        int totalCountOfTestRunResults = testRunResultDao.getCountOfTestRunResultsByFilter(testRunResultFilter, batchMode);

        // Resolves payload ids with one query for all inbound message ids instead of one per
        // result. Example: results with inbound ids A and B, and links (A, P1) only, end up with
        // A's result holding P1 and B's result holding null.
        List<String> inboundMessageIds = Utils.getValuesList(testRunResults, TestRunResult::getInboundMessageId);
        if (CollectionUtils.isNotEmpty(inboundMessageIds)) {
            List<MutablePair<String, String>> inboundMessageIdToPayloadIdLinks = messageDao.selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(inboundMessageIds, batchMode);
            Map<String, String> inboundMessageIdToPayloadIdMap = Utils.buildMapFromList(inboundMessageIdToPayloadIdLinks, MutablePair::getLeft, MutablePair::getRight);
            testRunResults.forEach(testRunResult -> testRunResult.setInboundPayloadId(MapUtils.getString(inboundMessageIdToPayloadIdMap, testRunResult.getInboundMessageId(), (String) null)));
        }

        // The group id integer representation is computed over the whole list, and only when some
        // result has an expected message id.
        List<String> expectedMessageIds = Utils.getValuesList(testRunResults, TestRunResult::getExpectedMessageId);
        if (CollectionUtils.isNotEmpty(expectedMessageIds)) {
            TestRun.calcResultsGroupIdIntegerRepresentation(testRunResults);
        }
        return new GetTestRunResultsByFilterResponse(totalCountOfTestRunResults, testRunResults);
    }

    /**
     * Runs the criteria search directly, with no enrichment and no batch mode.
     */
    public List<TestRunResult> searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria) {
        log.debug("#searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria): {}", testRunResultSearchCriteria);
        return testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
    }

    /**
     * Narrows the search to one test run, one group and UNEXPECTED status. Each match becomes an
     * item with its id and the positional metadata (model step, branch, activity, split and
     * multicast indexes, child count) from its deserialized additional data. No matches give an
     * empty item list.
     */
    public GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsByGroupId(GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest, String organizationId) {
        log.debug("#getUnexpectedTestRunResultsByGroupId(GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest, String organizationId): {}, {}", getUnexpectedTestRunResultsRequest, organizationId);
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(getUnexpectedTestRunResultsRequest.getTestRunId()));
        testRunResultSearchCriteria.setGroupId(getUnexpectedTestRunResultsRequest.getGroupId());
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.UNEXPECTED);

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        List<GetUnexpectedTestRunResultsResponse.MessageInterfaceShortDataItem> items = new ArrayList<>();
        for (TestRunResult testRunResult : testRunResults) {
            items.add(
                new GetUnexpectedTestRunResultsResponse.MessageInterfaceShortDataItem(
                    testRunResult.getId(),
                    testRunResult.getDeserializedAdditionalData().getModelStepId(),
                    testRunResult.getDeserializedAdditionalData().getChildCount(),
                    testRunResult.getDeserializedAdditionalData().getBranchId(),
                    testRunResult.getDeserializedAdditionalData().getActivity(),
                    testRunResult.getDeserializedAdditionalData().getSplitIndex(),
                    testRunResult.getDeserializedAdditionalData().getMulticastIndex(),
                    testRunResult.getDeserializedAdditionalData().getGarravanSplitIndex(),
                    testRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex()
                )
            );
        }
        return new GetUnexpectedTestRunResultsResponse(items);
    }

    /**
     * Preconditions, checked in this order: a non-empty correlation mapping, a test run found in
     * the organization, and a BASELINE test case type. Any failure throws ApplicationException
     * before anything is read or written. A run with no results returns without changes.
     */
    @Transactional
    public void updateOrderNumberOfInboundBaselineTestRunResults(String testRunId, Map<String, String> oldCorrelationIdToNew, String organizationId, boolean batchMode) {
        log.debug("#updateOrderNumberOfInboundBaselineTestRunResults testRunId={}, oldCorrelationIdToNew={}, organizationId={}", testRunId, oldCorrelationIdToNew, organizationId);
        if (MapUtils.isEmpty(oldCorrelationIdToNew)) {
            throw new ApplicationException(String.format("Empty correlation mapping for testRunId %s", testRunId));
        }
        TestRun testRun = testRunMapper.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("TestRun %s not found for organization %s", testRunId, organizationId));
        }
        if (testRun.getTestCaseType() != TestCaseType.BASELINE) {
            throw new ApplicationException(String.format("TestCaseType of testRun %s is not of type BASELINE", testRunId));
        }
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(List.of(testRunId));
        var testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        if (testRunResults.isEmpty()) {
            return;
        }
        // Blank expected message ids are dropped so the message query only receives real ids.
        var expectedMessageIds = testRunResults.stream()
                .map(TestRunResult::getExpectedMessageId)
                .filter(StringUtils::isNotBlank)
                .toList();
        // Only messages with INBOUND direction come back, so results whose expected message is not
        // inbound keep their old order number.
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(expectedMessageIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        Set<String> inboundMessageIds = messageDao.searchByCriteria(messageSearchCriteria, batchMode).stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toUnmodifiableSet());
        // The peek mutates each result while toList materializes the stream, so only the filtered
        // results are changed. Additional data is re-serialized after the order number changes so
        // the stored form matches before the update. Example: with mapping {c1: c9}, a result with
        // order number c1 and an inbound expected message gets c9; a result with order number c2
        // is skipped because its lookup is blank.
        var testResultsNeedingUpdate = testRunResults.stream().filter(testRunResult -> isValidForCorrelation(testRunResult, oldCorrelationIdToNew, inboundMessageIds))
                .peek(testRunResult -> {
                    String newOrderNumber = oldCorrelationIdToNew.get(testRunResult.getOrderNumber());
                    testRunResult.setOrderNumber(newOrderNumber);
                    testRunResult.serializeAdditionalData();
                })
                .toList();
        // Each changed result is updated by its own DAO call inside the one transaction.
        for (TestRunResult testRunResult : testResultsNeedingUpdate) {
            testRunResultDao.update(testRunResult);
            log.debug("Updated testRunResult={}", testRunResult);
        }
    }

    /**
     * Validates before any write: the manually mapped result must have an expected message id, the
     * other result must be UNEXPECTED, and the expected message must be flagged for manual
     * interface mapping. The test run id of the unexpected result scopes the search for similar
     * manually mapped results.
     */
    @Transactional
    public void changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest, String organizationId) {
        log.debug("#changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest, String organizationId): {}, {}", changeInterfaceMetadataRequest, organizationId);
        TestRunResult manuallyMappedTestRunResult = getTestRunResultById(changeInterfaceMetadataRequest.getManuallyMappedTestRunResultId(), organizationId);
        if (manuallyMappedTestRunResult.getExpectedMessageId() == null) {
            throw new ApplicationException(String.format("Test run result %s doesn't have expectedMessageId", manuallyMappedTestRunResult.getId()));
        }
        TestRunResult unexpectedTestRunResult = getTestRunResultById(changeInterfaceMetadataRequest.getUnexpectedTestRunResultId(), organizationId);
        if (!TestRunResultStatus.UNEXPECTED.equals(unexpectedTestRunResult.getResultStatus())) {
            throw new ApplicationException(String.format("Only UNEXPECTED test run result can be selected for interface metadata changing but %s is %s", unexpectedTestRunResult.getId(), unexpectedTestRunResult.getResultStatus()));
        }
        String testRunId = unexpectedTestRunResult.getTestRunId();
        Message expectedMessage = messageService.getWithoutPayloadByIdAndOrganizationId(manuallyMappedTestRunResult.getExpectedMessageId(), organizationId);
        if (!expectedMessage.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()) {
            throw new ApplicationException(String.format("Interface of message %s doesn't have %s value", manuallyMappedTestRunResult.getExpectedMessageId(), "${shouldBeMappedManually}"));
        }

        // In single mode these hold only the chosen pair. In all-similar mode they hold every
        // message with the same positional, party and interface metadata, the UNEXPECTED results
        // in the same run with the same metadata keyed by group id, and the flagged NOT_RECEIVED
        // results for those messages keyed by expected message id.
        List<Message> expectedMessages = new ArrayList<>();
        Map<String, TestRunResult> groupIdToUnexpectedTestRunResult = new HashMap<>();
        Map<String, TestRunResult> expectedMessageIdToManuallyMappedTestRunResult = new HashMap<>();
        if (!changeInterfaceMetadataRequest.isApplyChangesToAllSimilarMessages()) {
            expectedMessages.add(expectedMessage);
            groupIdToUnexpectedTestRunResult.put(unexpectedTestRunResult.getGroupId(), unexpectedTestRunResult);
            expectedMessageIdToManuallyMappedTestRunResult.put(manuallyMappedTestRunResult.getExpectedMessageId(), manuallyMappedTestRunResult);
        } else {
            expectedMessages.addAll(searchSimilarMessages(expectedMessage, organizationId));
            List<TestRunResult> similarUnexpectedTestRunResults = searchSimilarUnexpectedTestRunResults(unexpectedTestRunResult, organizationId);
            groupIdToUnexpectedTestRunResult.putAll(Utils.buildIdToObjectMap(similarUnexpectedTestRunResults, TestRunResult::getGroupId));
            List<TestRunResult> similarManuallyMappedTestRunResults = searchSimilarManuallyMappedTestRunResults(Utils.getValuesList(expectedMessages, AbstractEntity::getId), testRunId, organizationId);
            expectedMessageIdToManuallyMappedTestRunResult.putAll(Utils.buildIdToObjectMap(similarManuallyMappedTestRunResults, TestRunResult::getExpectedMessageId));
        }

        // Pairs a message with its manually mapped result by message id, then with an unexpected
        // result by that result's group id. A message missing either link is skipped, so a merge
        // happens only when both results share a group id.
        for (Message currentExpectedMessage : expectedMessages) {
            TestRunResult currentManuallyMappedTestRunResult = expectedMessageIdToManuallyMappedTestRunResult.get(currentExpectedMessage.getId());
            if (currentManuallyMappedTestRunResult == null) {
                continue;
            }
            TestRunResult currentUnexpectedTestRunResult = groupIdToUnexpectedTestRunResult.get(currentManuallyMappedTestRunResult.getGroupId());
            if (currentUnexpectedTestRunResult == null) {
                continue;
            }

            // The message interface is rewritten before the results are merged and the unexpected
            // one deleted.
            messageService.updateCpiMessageInterfaceByTestRunResultInterface(currentExpectedMessage, currentUnexpectedTestRunResult.getDeserializedAdditionalData());
            updateTestRunResults(currentManuallyMappedTestRunResult, currentUnexpectedTestRunResult);
        }
        // The logged count is of all candidate messages, including any skipped in the loop above.
        log.debug("{} messages' interface were updated: {}", CollectionUtils.size(expectedMessages), unexpectedTestRunResult.getDeserializedAdditionalData());
    }

    /**
     * Follows the result to its test run, then to the agent named in the run's additional data, to
     * get connection properties. A non-empty external message id list takes precedence over the
     * single external message id. If neither is present, it throws before any remote call.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList(String testRunResultId, String organizationId) {
        TestRunResult testRunResult = getTestRunResultById(testRunResultId, organizationId);
        TestRun testRun = testRunMapper.getById(testRunResult.getTestRunId());
        Agent agent = agentMapper.getById(testRun.getDeserializedAdditionalData().getIdOfAgentToConnect());

        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        List<String> ids = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds())) {
            ids.addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
        } else if (StringUtils.isNotBlank(testRunResult.getExternalMessageId())) {
            ids.add(testRunResult.getExternalMessageId());
        }

        if (ids.isEmpty()) {
            throw new ApplicationException("External identifiers are not registered for chosen test run result. It's not possible to process request.");
        }

        return adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, ids);
    }

    /**
     * Pages at most 100,000 messages from offset 0. Party and interface criteria are set only when
     * the source message has those parts; otherwise those fields stay unset on the filter.
     */
    private List<Message> searchSimilarMessages(Message expectedMessage, String organizationId) {
        MessageFilter messageFilter = new MessageFilter(organizationId);
        messageFilter.setCountOfObjectsOnPage(100_000);
        messageFilter.setCountOfSkippedObjects(0);
        messageFilter.setTestCaseId(expectedMessage.getTestCaseId());
        messageFilter.setModelStepId(expectedMessage.getDeserializedAdditionalData().getModelStepId());
        messageFilter.setActivity(expectedMessage.getDeserializedAdditionalData().getActivity());
        messageFilter.setBranchId(expectedMessage.getDeserializedAdditionalData().getBranchId());
        messageFilter.setSplitIndex(expectedMessage.getDeserializedAdditionalData().getSplitIndex());
        messageFilter.setMulticastIndex(expectedMessage.getDeserializedAdditionalData().getMulticastIndex());
        messageFilter.setGarravanSplitIndex(expectedMessage.getDeserializedAdditionalData().getGarravanSplitIndex());
        messageFilter.setGarravanMulticastIndex(expectedMessage.getDeserializedAdditionalData().getGarravanMulticastIndex());
        messageFilter.setChildCount(expectedMessage.getDeserializedAdditionalData().getChildCount());
        messageFilter.setRelatesToFirstMpl(expectedMessage.getDeserializedAdditionalData().isRelatesToFirstMpl());
        if (expectedMessage.getDeserializedAdditionalData().getFrom() != null) {
            messageFilter.setFromParty(expectedMessage.getDeserializedAdditionalData().getFrom().getPartyID());
            messageFilter.setFromComponent(expectedMessage.getDeserializedAdditionalData().getFrom().getComponentID());
        }
        if (expectedMessage.getDeserializedAdditionalData().getInterfaceInfo() != null) {
            messageFilter.setInterfaceName(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getName());
            messageFilter.setInterfaceNamespace(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getNamespace());
        }
        if (expectedMessage.getDeserializedAdditionalData().getTo() != null) {
            messageFilter.setToParty(expectedMessage.getDeserializedAdditionalData().getTo().getPartyID());
            messageFilter.setToComponent(expectedMessage.getDeserializedAdditionalData().getTo().getComponentID());
        }
        GetMessagesByFilterResponse messagesByFilter = messageService.getMessagesByFilter(messageFilter);
        return messagesByFilter.getMessages();
    }

    /**
     * Same page limit as the message search, restricted to UNEXPECTED results of the same test
     * run. Unlike the message search, no party or interface criteria are applied. It goes through
     * getTestRunResultsByFilter, so the results arrive already enriched with payload ids.
     */
    private List<TestRunResult> searchSimilarUnexpectedTestRunResults(TestRunResult unexpectedTestRunResult, String organizationId) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        testRunResultFilter.setCountOfObjectsOnPage(100_000);
        testRunResultFilter.setCountOfSkippedObjects(0);
        testRunResultFilter.setTestRunId(unexpectedTestRunResult.getTestRunId());
        testRunResultFilter.setResultStatuses(Collections.singletonList(TestRunResultStatus.UNEXPECTED));
        testRunResultFilter.setModelStepId(unexpectedTestRunResult.getDeserializedAdditionalData().getModelStepId());
        testRunResultFilter.setActivity(unexpectedTestRunResult.getDeserializedAdditionalData().getActivity());
        testRunResultFilter.setBranchId(unexpectedTestRunResult.getDeserializedAdditionalData().getBranchId());
        testRunResultFilter.setSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getSplitIndex());
        testRunResultFilter.setMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getMulticastIndex());
        testRunResultFilter.setGarravanSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanSplitIndex());
        testRunResultFilter.setGarravanMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex());
        testRunResultFilter.setChildCount(unexpectedTestRunResult.getDeserializedAdditionalData().getChildCount());
        testRunResultFilter.setRelatesToFirstMpl(unexpectedTestRunResult.getDeserializedAdditionalData().isRelatesToFirstMpl());
        GetTestRunResultsByFilterResponse testRunResultsByFilter = getTestRunResultsByFilter(testRunResultFilter);
        return testRunResultsByFilter.getTestRunResults();
    }

    /**
     * Only NOT_RECEIVED results in the given test run qualify. CollectionUtils.filter then
     * removes, in place, those not flagged for manual interface mapping, so the DAO result list
     * must be modifiable.
     */
    private List<TestRunResult> searchSimilarManuallyMappedTestRunResults(List<String> expectedMessageIds, String testRunId, String organizationId) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(expectedMessageIds);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        CollectionUtils.filter(testRunResults, testRunResult -> testRunResult.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually());
        return testRunResults;
    }

    /**
     * Copies the interface from the unexpected result into the manually mapped one. Additional
     * data is serialized right after, so the later update persists the copied interface. Message
     * type, processing details, timing, external id and payload id are taken over, and the status
     * becomes RECEIVED.
     */
    private void updateTestRunResults(TestRunResult manuallyMappedTestRunResult, TestRunResult unexpectedTestRunResult) {
        messageService.fillCpiMessageInterfaceByTestRunResultInterface(manuallyMappedTestRunResult.getDeserializedAdditionalData(), unexpectedTestRunResult.getDeserializedAdditionalData());
        manuallyMappedTestRunResult.serializeAdditionalData();
        manuallyMappedTestRunResult.setMessageType(unexpectedTestRunResult.getMessageType());
        manuallyMappedTestRunResult.setProcessingType(unexpectedTestRunResult.getProcessingType());
        manuallyMappedTestRunResult.setReceivingDate(unexpectedTestRunResult.getReceivingDate());
        manuallyMappedTestRunResult.setDuration(unexpectedTestRunResult.getDuration());
        manuallyMappedTestRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
        manuallyMappedTestRunResult.setExternalId(unexpectedTestRunResult.getExternalId());
        manuallyMappedTestRunResult.setPayloadId(unexpectedTestRunResult.getPayloadId());

        // Message run links are deleted first, since they reference the unexpected result that is
        // deleted next.
        log.debug("test run result will be deleted: {}", unexpectedTestRunResult);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(Collections.singletonList(unexpectedTestRunResult.getId()), false);
        testRunResultDao.deleteByIds(Collections.singletonList(unexpectedTestRunResult.getId()), false);

        // The result row is updated before message data is written from its additional data, so
        // both reflect the merged state.
        testRunResultMapper.update(manuallyMappedTestRunResult);
        messageDataService.insertOrUpdateByTestRunResultAdditionalData(manuallyMappedTestRunResult);
        log.debug("test run result is successfully updated: {}", manuallyMappedTestRunResult);

        // The flag is false so the comparison does not throw a not-ready exception for a result
        // still in sent status.
        Map<String, Object> headers = new HashMap<>();
        headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
        headers.put("organizationId", manuallyMappedTestRunResult.getOrganizationId());
        headers.put("testRunId", manuallyMappedTestRunResult.getTestRunId());

        // The body is only the result id; the route reads organization and test run from the
        // headers. It is sent once the transaction has committed: the comparison runs in another
        // thread and must read the result as RECEIVED.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", manuallyMappedTestRunResult.getId(), headers);
            }
        });
    }

    /**
     * All three must hold: the order number maps to a non-blank new value, an expected message id
     * exists, and that id is among the inbound messages. Example: a result with order number c1
     * and expected message M passes only if the mapping gives c1 a non-blank value and M is in the
     * inbound set.
     */
    private boolean isValidForCorrelation(TestRunResult testRunResult, Map<String, String> oldCorrelationIdToNew, Set<String> inboundMessageIds) {
        return StringUtils.isNotBlank(oldCorrelationIdToNew.get(testRunResult.getOrderNumber()))
                && StringUtils.isNotBlank(testRunResult.getExpectedMessageId())
                && inboundMessageIds.contains(testRunResult.getExpectedMessageId());
    }

}
