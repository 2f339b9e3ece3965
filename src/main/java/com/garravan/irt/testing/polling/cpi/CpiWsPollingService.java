/*
 * Polls one CPI integration object for its unfinished recording requests and test runs, always
 * recordings first and all under one request context built from the agent and the object's runtime
 * location. Each matching log becomes a list of CpiReceivedMessage, one per chosen run step, and
 * goes through downloadAndHandle. That method sends the group to the download route, which calls
 * downloadTracePayloadsRoute once per message to add a MessagePollingResult to the group's shared
 * entry, then stores the group through the CPI or B2B handler. file finally reports the entry and
 * adds its result statuses to the owner's statistics.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AdviceEntity;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.routes.CpiTracePayloadsDownloadRouter;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.hcp.integration.B2BScenarioMessageHandler;
import com.garravan.irt.hcp.integration.CpiMessageHandler;
import com.garravan.irt.hcp.integration.dto.B2BScenarioMessage;
import com.garravan.irt.hcp.integration.dto.CpiReceivedMessage;
import com.garravan.irt.testing.polling.CpiRegressionTestCorrelationUtilsService;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * Polls one CPI integration object from the message processing logs of its tenant. A recording
 * request records the logs of its iFlows since it started (or in its historic lookup period, or
 * the chosen ones), up to the message groups it still misses: each log is a message group whose
 * first run step is the inbound message and whose later steps, as the recording configuration
 * selects them (the end step when it selects none), are the outbound messages. A test run takes
 * the logs whose correlation id names it as its results. The traced payloads of the steps are
 * downloaded in parallel (CpiTracePayloadsDownloadRouter); a group is stored only when all of them
 * were traced.
 */
@Slf4j
@Service("cpiWsPollingService")
@RequiredArgsConstructor
public class CpiWsPollingService {

    static final String REQUEST_CONTEXT_HEADER = "requestContext";
    /**
     * Put on every result whose step had no traced payload; downloadAndHandle looks for it to add
     * the trace advice to the integration object at most once.
     */
    private static final String TRACE_ADVICE_ID = "cpiTraceLogLevel";
    /**
     * Text of the advice that downloadAndHandle adds under TRACE_ADVICE_ID.
     */
    private static final String TRACE_ADVICE = "Payloads are traced only while the log level of the integration flow is TRACE: set it and send the messages again.";

    /**
     * All final fields are injected through the constructor that Lombok generates for them.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService;
    private final CpiMessageHandler cpiMessageHandler;
    private final B2BScenarioMessageHandler b2BScenarioMessageHandler;
    private final MessageDao messageDao;
    private final RecordingRequestDao recordingRequestDao;
    /**
     * downloadAndHandle reads the download results right after its send, so it relies on the route
     * having handled every message of the group by the time the send returns.
     */
    private final ProducerTemplate producerTemplate;

    public void poll(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        CpiIntegrationObjectData cpiData = integrationObject.getCpiIntegrationObjectData();
        // Without CPI data the runtime location is null, and the request context is built with a
        // null location.
        String runtimeLocationId = cpiData != null ? cpiData.getDeserializedAdditionalData().getRuntimeLocationId() : null;
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        // Requests already marked finished are skipped, so a poll does no work for them.
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            if (!recordingRequestPollingRequest.isFinished()) {
                pollRecordingRequest(recordingRequestPollingRequest, integrationObjectPollingRequest, requestContext, runtimeLocationId);
            }
        }
        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            if (!testRunPollingRequest.isFinished()) {
                pollTestRun(testRunPollingRequest, integrationObjectPollingRequest, requestContext, runtimeLocationId);
            }
        }
    }

    /**
     * Route step of CpiTracePayloadsDownloadRouter: downloads the payload traced at the received
     * message's run step into it and notes the outcome in the message entry.
     */
    public void downloadTracePayloadsRoute(@Body CpiReceivedMessage receivedMessage,
                                           @Header(REQUEST_CONTEXT_HEADER) RequestContext requestContext,
                                           @Header("messageEntryPollingRequest") MessageEntryPollingRequest messageEntryPollingRequest) {
        // The run step the message was built from; its run id and child count address the traced
        // payload, and the child count is the key that downloadAndHandle uses to match this result
        // back to its message.
        MessageProcessingLogRunStep runStep = receivedMessage.getRecordedRunStep();
        // The result is built before the download so that a failure is still reported with the
        // message's identity and step.
        MessagePollingResult messagePollingResult = MessagePollingResult.builder()
            .externalId(receivedMessage.getExternalId())
            .messageEntryId(receivedMessage.getMessageProcessingLogId())
            .startTime(receivedMessage.getRemoteProcessingDate())
            .messageInterface(receivedMessage.getIflowTechnicalName() + "|" + receivedMessage.getModelStepId())
            .messageProcessingStage(receivedMessage.getStage())
            .step(runStep.getChildCount())
            .build();
        try {
            byte[] payload = messageProcessingLogClient.getTracedPayload(requestContext, receivedMessage.getMessageProcessingLogId(), runStep.getRunId(), runStep.getChildCount());
            // A null payload means nothing was traced at that step: the result is left not ready
            // and carries the trace advice id instead of failing outright.
            if (payload == null) {
                messagePollingResult.setStatus(MessagePollingStatus.NOT_READY_FOR_DOWNLOAD);
                messagePollingResult.setAdditionalMessage(String.format("No payload was traced at step %s", receivedMessage.getModelStepId()));
                messagePollingResult.getAdviceIds().add(TRACE_ADVICE_ID);
            } else {
                receivedMessage.setPayload(payload);
                messagePollingResult.setStatus(MessagePollingStatus.DOWNLOADED);
            }
        } catch (Exception ex) {
            messagePollingResult.setStatus(MessagePollingStatus.CANT_GET_PAYLOAD);
            messagePollingResult.setAdditionalMessage(ex.getMessage());
        }
        // All messages of a group add to the same entry's result list, and the class Javadoc has
        // them downloaded in parallel; the lock serialises these adds.
        synchronized (messageEntryPollingRequest) {
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
        }
    }

    /**
     * Records the logs a recording request still needs, stopping once it has its message count or
     * is canceled, and marks it finished when the stored groups reach that count.
     */
    private void pollRecordingRequest(RecordingRequestPollingRequest recordingRequestPollingRequest, IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                      RequestContext requestContext, String runtimeLocationId) {
        RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
        RecordingRequest.AdditionalData recordingData = recordingRequest.getDeserializedAdditionalData();
        List<MessageProcessingLog> messageProcessingLogs;
        // Explicitly chosen logs are fetched one by one by GUID, with no date window and no
        // filtering out of test traffic.
        if (CollectionUtils.isNotEmpty(recordingData.getMessageProcessingLogIds())) {
            messageProcessingLogs = new ArrayList<>();
            for (String messageProcessingLogId : recordingData.getMessageProcessingLogIds()) {
                messageProcessingLogs.addAll(messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, condition("MessageGuid", messageProcessingLogId), null));
            }
        } else {
            // With the historic policy and a lookup period the window opens that many days before
            // the request's creation, e.g. period 7 opens it seven days earlier; otherwise it
            // opens at creation.
            Date dateFrom = FetchPolicyType.HISTORIC_MESSAGES.equals(recordingData.getFetchPolicy()) && recordingData.getHistoricLookupPeriod() != null
                ? DateUtils.addDays(recordingRequest.getCreationDate(), -recordingData.getHistoricLookupPeriod())
                : recordingRequest.getCreationDate();
            // Logs carrying a regression test correlation id belong to test runs and are never
            // recorded as baseline traffic.
            messageProcessingLogs = findMessageProcessingLogs(integrationObjectPollingRequest.getIntegrationObject(), requestContext, dateFrom).stream()
                .filter(messageProcessingLog -> cpiRegressionTestCorrelationUtilsService.tryParseRegressionTestCorrelationId(messageProcessingLog) == null)
                .toList();
        }
        // E.g. message count 10 with 7 groups already stored gives 3, so at most three more groups
        // are stored in this poll; a value of zero or below stops the loop at once.
        int missingGroupsCount = recordingRequest.getMessageCount() - recordedGroupsCount(recordingRequest);
        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // Checked before each log, so a cancel takes effect between groups, not inside one.
            if (missingGroupsCount <= 0 || isCanceled(recordingRequestPollingRequest)) {
                break;
            }
            // The entry is made even for groups recorded earlier so that they still show up in the
            // report.
            MessageEntryPollingRequest messageEntryPollingRequest = newMessageEntry(messageProcessingLog, integrationObjectPollingRequest, recordingRequest.getId(), runtimeLocationId);
            // A group whose GUID is already stored for this request is reported without a download
            // and does not reduce the missing count.
            if (isRecorded(recordingRequest, messageProcessingLog.getMessageGuid())) {
                file(integrationObjectPollingRequest, recordingRequestPollingRequest, messageEntryPollingRequest, ReceivedMessage.Type.RECORDED_MESSAGE,
                    MessageEntryPollingRequestStatus.PROCESSED_EARLIER, "Message group was recorded earlier");
                continue;
            }
            List<CpiReceivedMessage> receivedMessages = recordedMessages(messageProcessingLog, requestContext, recordingRequest,
                integrationObjectPollingRequest.getIntegrationObject().getRecordingConfiguration());
            // Only fully stored groups reduce the count; groups with untraced payloads or failed
            // handling leave room for later logs.
            if (downloadAndHandle(receivedMessages, messageEntryPollingRequest, integrationObjectPollingRequest, requestContext)) {
                missingGroupsCount--;
            }
            // A null status lets file keep the status downloadAndHandle set on the entry.
            file(integrationObjectPollingRequest, recordingRequestPollingRequest, messageEntryPollingRequest, ReceivedMessage.Type.RECORDED_MESSAGE, null, null);
        }
        // The stored count is read again from the database rather than taken from the local
        // counter, and only a STARTED request moves to FINISHED.
        if (RecordingStatus.STARTED.equals(recordingRequest.getState()) && recordedGroupsCount(recordingRequest) >= recordingRequest.getMessageCount()) {
            recordingRequest.setState(RecordingStatus.FINISHED);
            // The additional data is serialized back into the entity before it is written.
            recordingRequest.serializeAdditionalData();
            recordingRequestDao.update(recordingRequest, false);
            integrationObjectPollingRequest.logProgress(String.format("Recording request %s has all its %s messages", recordingRequest.getId(), recordingRequest.getMessageCount()));
        }
    }

    /**
     * Takes as results the outbound steps of every log whose correlation id names this test run
     * and whose regression test exists in the run's organization.
     */
    private void pollTestRun(TestRunPollingRequest testRunPollingRequest, IntegrationObjectPollingRequest integrationObjectPollingRequest,
                             RequestContext requestContext, String runtimeLocationId) {
        TestRun testRun = testRunPollingRequest.getTestRun();
        // A run without a run date looks back one day from now.
        Date dateFrom = testRun.getRunDate() != null ? testRun.getRunDate() : DateUtils.addDays(new Date(), -1);
        for (MessageProcessingLog messageProcessingLog : findMessageProcessingLogs(integrationObjectPollingRequest.getIntegrationObject(), requestContext, dateFrom)) {
            if (isCanceled(testRunPollingRequest)) {
                break;
            }
            RegressionTestCorrelationId correlationId = cpiRegressionTestCorrelationUtilsService.tryParseRegressionTestCorrelationId(messageProcessingLog);
            // Logs without a correlation id, with another run's id, or failing the existence check
            // are skipped without creating an entry.
            if (correlationId == null || !testRun.getId().equals(correlationId.getTestRunId())
                || !cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(correlationId, testRun.getOrganizationId())) {
                continue;
            }
            MessageEntryPollingRequest messageEntryPollingRequest = newMessageEntry(messageProcessingLog, integrationObjectPollingRequest, testRun.getId(), runtimeLocationId);
            List<CpiReceivedMessage> results = new ArrayList<>();
            List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunsMetadata(requestContext, messageProcessingLog.getMessageGuid());
            // Unlike recordings there is no inbound message here: only outbound steps are results,
            // numbered "1", "2", … in child count order.
            for (MessageProcessingLogRunStep runStep : outboundRunSteps(runSteps, integrationObjectPollingRequest.getIntegrationObject().getRecordingConfiguration())) {
                CpiReceivedMessage result = receivedMessage(messageProcessingLog, runStep, Direction.OUTBOUND, String.valueOf(results.size() + 1));
                result.setType(ReceivedMessage.Type.TESTING_RESULT);
                result.setTestRunId(testRun.getId());
                // Group id and inbound id both become the correlation's inbound message id,
                // replacing the log GUID set by receivedMessage, which ties the results to the
                // recorded inbound message.
                result.setInboundMessageId(correlationId.getInboundMessageId());
                result.setGroupId(correlationId.getInboundMessageId());
                results.add(result);
            }
            // The outcome is kept in the entry's status, so the returned flag is not needed here.
            downloadAndHandle(results, messageEntryPollingRequest, integrationObjectPollingRequest, requestContext);
            file(integrationObjectPollingRequest, testRunPollingRequest, messageEntryPollingRequest, ReceivedMessage.Type.TESTING_RESULT, null, null);
        }
    }

    /**
     * Downloads the traced payloads of the messages of a group, then hands them to the message
     * handler when all were traced; true when the group was stored.
     */
    private boolean downloadAndHandle(List<CpiReceivedMessage> receivedMessages, MessageEntryPollingRequest messageEntryPollingRequest,
                                      IntegrationObjectPollingRequest integrationObjectPollingRequest, RequestContext requestContext) {
        // These headers give downloadTracePayloadsRoute the context for the client call and the
        // entry that collects its results.
        Map<String, Object> headers = new HashMap<>();
        headers.put(REQUEST_CONTEXT_HEADER, requestContext);
        headers.put("messageEntryPollingRequest", messageEntryPollingRequest);
        // The whole group is sent as one body; each message yields one result in the entry.
        producerTemplate.sendBodyAndHeaders(CpiTracePayloadsDownloadRouter.CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL, receivedMessages, headers);

        Map<Integer, MessagePollingResult> resultsByStep = new HashMap<>();
        // Results are keyed by step child count; two messages with the same child count would
        // share one key, the later result replacing the earlier.
        messageEntryPollingRequest.getMessagePollingResults().forEach(result -> resultsByStep.put(result.getStep(), result));
        // An empty group never counts as downloaded, so a log with no usable run steps is reported
        // with SOME_PAYLOADS_NOT_LOADED.
        boolean allDownloaded = !receivedMessages.isEmpty() && resultsByStep.values().stream()
            .allMatch(result -> MessagePollingStatus.DOWNLOADED.equals(result.getStatus()));
        if (!allDownloaded) {
            // The advice is added only when some step lacked a trace and the object does not hold
            // it yet, so it appears once however many groups miss payloads.
            if (resultsByStep.values().stream().anyMatch(result -> result.getAdviceIds().contains(TRACE_ADVICE_ID))
                && integrationObjectPollingRequest.getAdviceEntityList().stream().noneMatch(advice -> TRACE_ADVICE_ID.equals(advice.getId()))) {
                integrationObjectPollingRequest.getAdviceEntityList().add(new AdviceEntity(TRACE_ADVICE_ID, TRACE_ADVICE));
            }
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED);
            return false;
        }
        boolean stored = true;
        for (CpiReceivedMessage receivedMessage : receivedMessages) {
            // Same child count key as the result built in downloadTracePayloadsRoute.
            MessagePollingResult result = resultsByStep.get(receivedMessage.getRecordedRunStep().getChildCount());
            HandleMessageResult handleMessageResult = handle(receivedMessage, integrationObjectPollingRequest.getIntegrationObject());
            // A failed handle marks that result CANT_GET_PAYLOAD, the same status used for
            // download errors.
            result.setStatus(handleMessageResult.isSuccessful() ? MessagePollingStatus.SUCCESSFUL : MessagePollingStatus.CANT_GET_PAYLOAD);
            result.setAdditionalMessage(handleMessageResult.getErrorMessage());
            result.setIrtInsertedEntityId(receivedMessage.getIrtInsertedEntityId());
            result.setUnexpectedTestRunResult(receivedMessage.isUnexpectedTestRunResult());
            // Every message is handled even after a failure; e.g. three messages whose second
            // fails leave the first and third stored, yet the entry is FAILED and false is
            // returned.
            stored &= handleMessageResult.isSuccessful();
        }
        messageEntryPollingRequest.setStatus(stored ? MessageEntryPollingRequestStatus.COMPLETED : MessageEntryPollingRequestStatus.FAILED);
        return stored;
    }

    /**
     * Messages of B2B scenarios go to their own handler, every other CPI message to the CPI one.
     */
    private HandleMessageResult handle(CpiReceivedMessage receivedMessage, IntegrationObject integrationObject) {
        // Both handlers store the message under the integration object's organization.
        String organizationId = integrationObject.getOrganizationId();
        if (!IntegrationObjectType.B2B_SCENARIO.equals(integrationObject.getObjectType())) {
            return cpiMessageHandler.handleMessage(receivedMessage, organizationId);
        }
        // Only the identity, ordering, date and payload fields are copied; the CPI step details of
        // the received message are not passed to the B2B handler.
        B2BScenarioMessage b2BScenarioMessage = new B2BScenarioMessage();
        b2BScenarioMessage.setType(receivedMessage.getType());
        b2BScenarioMessage.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        b2BScenarioMessage.setTestRunId(receivedMessage.getTestRunId());
        b2BScenarioMessage.setInboundMessageId(receivedMessage.getInboundMessageId());
        b2BScenarioMessage.setGroupId(receivedMessage.getGroupId());
        b2BScenarioMessage.setOrderNum(receivedMessage.getOrderNum());
        b2BScenarioMessage.setDirection(receivedMessage.getDirection());
        b2BScenarioMessage.setRemoteProcessingDate(receivedMessage.getRemoteProcessingDate());
        b2BScenarioMessage.setExternalId(receivedMessage.getExternalId());
        b2BScenarioMessage.setPayload(receivedMessage.getPayload());
        B2BScenarioMessage.B2BScenarioObjectData objectData = new B2BScenarioMessage.B2BScenarioObjectData();
        objectData.setMessage(integrationObject.getTitle());
        // The partner is taken from the log's application message id, which receivedMessage stored
        // in the SAP application id.
        objectData.setPartner(receivedMessage.getSapApplicationId());
        b2BScenarioMessage.setB2BScenarioObjectData(objectData);
        HandleMessageResult handleMessageResult = b2BScenarioMessageHandler.handleMessage(b2BScenarioMessage, organizationId);
        // The handler leaves the inserted id and the unexpected result flag on the B2B message;
        // they are copied back because downloadAndHandle reads them from the received message.
        receivedMessage.setIrtInsertedEntityId(b2BScenarioMessage.getIrtInsertedEntityId());
        receivedMessage.setUnexpectedTestRunResult(b2BScenarioMessage.isUnexpectedTestRunResult());
        return handleMessageResult;
    }

    private List<CpiReceivedMessage> recordedMessages(MessageProcessingLog messageProcessingLog, RequestContext requestContext, RecordingRequest recordingRequest,
                                                      IntegrationObject.RecordingConfiguration recordingConfiguration) {
        // Run step metadata is fetched per log, one client call for each group.
        List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunsMetadata(requestContext, messageProcessingLog.getMessageGuid());
        List<CpiReceivedMessage> receivedMessages = new ArrayList<>();
        // A log without run steps yields an empty group, which downloadAndHandle reports as not
        // loaded.
        if (runSteps.isEmpty()) {
            return receivedMessages;
        }
        // The step with the lowest child count is the inbound message, numbered "1".
        receivedMessages.add(receivedMessage(messageProcessingLog, firstRunStep(runSteps), Direction.INBOUND, "1"));
        for (MessageProcessingLogRunStep runStep : outboundRunSteps(runSteps, recordingConfiguration)) {
            // Numbering uses the list size after the inbound message, so outbound messages are
            // numbered "1", "2", … on their own, e.g. inbound "1" then outbound "1" and "2".
            receivedMessages.add(receivedMessage(messageProcessingLog, runStep, Direction.OUTBOUND, String.valueOf(receivedMessages.size())));
        }
        for (CpiReceivedMessage receivedMessage : receivedMessages) {
            // A recording made for a test run yields baseline test results instead of plain
            // recorded messages.
            receivedMessage.setType(recordingRequest.getTestRunId() != null ? ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE);
            receivedMessage.setRecordingRequestId(recordingRequest.getId());
            receivedMessage.setTestRunId(recordingRequest.getTestRunId());
        }
        return receivedMessages;
    }

    /**
     * The steps after the first that the recording configuration selects; the last step when it
     * selects none of them.
     */
    private static List<MessageProcessingLogRunStep> outboundRunSteps(List<MessageProcessingLogRunStep> runSteps,
                                                                      IntegrationObject.RecordingConfiguration recordingConfiguration) {
        MessageProcessingLogRunStep firstRunStep = firstRunStep(runSteps);
        // The first step is excluded by identity, then the rest are sorted by ascending child
        // count.
        List<MessageProcessingLogRunStep> laterRunSteps = runSteps.stream()
            .filter(runStep -> runStep != firstRunStep)
            .sorted(Comparator.comparingInt(MessageProcessingLogRunStep::getChildCount))
            .toList();
        List<MessageProcessingLogRunStep> selected = laterRunSteps.stream()
            .filter(runStep -> CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(recordingConfiguration, null, runStep.getModelStepId(), runStep.getActivity()))
            .toList();
        if (selected.isEmpty() && !laterRunSteps.isEmpty()) {
            // The fallback is the step with the highest child count; a log with only one step
            // yields an empty list.
            return List.of(laterRunSteps.get(laterRunSteps.size() - 1));
        }
        return selected;
    }

    private static MessageProcessingLogRunStep firstRunStep(List<MessageProcessingLogRunStep> runSteps) {
        // Throws NoSuchElementException on an empty list; recordedMessages checks for emptiness
        // before calling it.
        return runSteps.stream().min(Comparator.comparingInt(MessageProcessingLogRunStep::getChildCount)).orElseThrow();
    }

    private static CpiReceivedMessage receivedMessage(MessageProcessingLog messageProcessingLog, MessageProcessingLogRunStep runStep, Direction direction, String orderNumber) {
        CpiReceivedMessage receivedMessage = new CpiReceivedMessage();
        receivedMessage.setMessageId(messageProcessingLog.getMessageGuid());
        receivedMessage.setGroupId(messageProcessingLog.getMessageGuid());
        receivedMessage.setDirection(direction);
        receivedMessage.setStage(MessageProcessingStage.NONE);
        receivedMessage.setOrderNum(orderNumber);
        // Falls back to the log start when the step has no start time.
        receivedMessage.setRemoteProcessingDate(runStep.getStepStart() != null ? runStep.getStepStart() : messageProcessingLog.getLogStart());
        receivedMessage.setMessageProcessingLogId(messageProcessingLog.getMessageGuid());
        receivedMessage.setRunId(runStep.getRunId());
        receivedMessage.setModelStepId(runStep.getModelStepId());
        receivedMessage.setStepName(runStep.getStepId());
        receivedMessage.setChildCount(runStep.getChildCount());
        receivedMessage.setBranchId(runStep.getBranchId());
        receivedMessage.setActivity(runStep.getActivity());
        receivedMessage.setRelatesToFirstMpl(true);
        receivedMessage.setIflowTechnicalName(messageProcessingLog.getIntegrationFlowName());
        // The id is hashed from the log GUID, run id and child count, so each step of a log gets a
        // different external id.
        receivedMessage.setExternalId(HashBuilder.init().append(messageProcessingLog.getMessageGuid()).append(runStep.getRunId()).append(runStep.getChildCount()).build());
        receivedMessage.setSapApplicationId(messageProcessingLog.getApplicationMessageId());
        List<RunStepProperty> traceMessageProperties = new ArrayList<>();
        for (MessageProcessingLogRunStep.RunStepProperty property : runStep.getProperties()) {
            RunStepProperty runStepProperty = new RunStepProperty();
            runStepProperty.setName(property.getName());
            runStepProperty.setValue(property.getValue());
            // valueOf throws IllegalArgumentException for a type name the enum does not know,
            // which aborts the processing of that log.
            runStepProperty.setPropertyType(PropertyType.valueOf(property.getPropertyType()));
            traceMessageProperties.add(runStepProperty);
        }
        receivedMessage.setTraceMessageProperties(traceMessageProperties);
        // Kept so that the download route step and downloadAndHandle can reach the step's run id
        // and child count.
        receivedMessage.setRecordedRunStep(runStep);
        return receivedMessage;
    }

    /**
     * The logs of the integration object's iFlows started since the date, oldest first.
     */
    private List<MessageProcessingLog> findMessageProcessingLogs(IntegrationObject integrationObject, RequestContext requestContext, Date dateFrom) {
        CpiIntegrationObjectData cpiData = integrationObject.getCpiIntegrationObjectData();
        // The linked set removes duplicate iFlow names while keeping the main iFlow first; null
        // names are removed so none is queried.
        Set<String> iflowTechnicalNames = new LinkedHashSet<>();
        iflowTechnicalNames.add(cpiData.getTechnicalName());
        cpiData.getDeserializedAdditionalData().getChainedIFlows().forEach(chainedIFlow -> iflowTechnicalNames.add(chainedIFlow.getTechnicalName()));
        iflowTechnicalNames.remove(null);
        List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();
        for (String iflowTechnicalName : iflowTechnicalNames) {
            // One query per iFlow; the date window is applied here, keeping logs that have no
            // start time.
            messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, condition("IntegrationFlowName", iflowTechnicalName), null).stream()
                .filter(messageProcessingLog -> messageProcessingLog.getLogStart() == null || !messageProcessingLog.getLogStart().before(dateFrom))
                .forEach(messageProcessingLogs::add);
        }
        // Logs without a start time sort first, then oldest to newest, so recordings fill their
        // missing groups with the earliest traffic.
        messageProcessingLogs.sort(Comparator.comparing(MessageProcessingLog::getLogStart, Comparator.nullsFirst(Comparator.naturalOrder())));
        return messageProcessingLogs;
    }

    private MessageEntryPollingRequest newMessageEntry(MessageProcessingLog messageProcessingLog, IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                       String ownerEntityId, String runtimeLocationId) {
        // Each entry starts IN_PROGRESS and is owned by the recording request or test run id
        // passed in.
        return MessageEntryPollingRequest.create(
            messageProcessingLog.getMessageGuid(),
            integrationObjectPollingRequest.getIntegrationObject().getId(),
            true,
            ownerEntityId,
            MessageEntryPollingRequestStatus.IN_PROGRESS,
            null,
            messageProcessingLog.getLogStart(),
            runtimeLocationId
        );
    }

    private static void file(IntegrationObjectPollingRequest integrationObjectPollingRequest, AbstractEntityPollingRequest entityPollingRequest,
                             MessageEntryPollingRequest messageEntryPollingRequest, ReceivedMessage.Type type,
                             MessageEntryPollingRequestStatus status, String additionalMessage) {
        // The entry's interface is set to the integration object's title at filing time.
        messageEntryPollingRequest.setMessageInterface(integrationObjectPollingRequest.getIntegrationObject().getTitle());
        // An explicit status overrides the one downloadAndHandle left on the entry.
        integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, entityPollingRequest.getEntityId(), type, additionalMessage,
            status != null ? status : messageEntryPollingRequest.getStatus());
        // Statistics of one owner are updated under the integration object request's lock; e.g.
        // results SUCCESSFUL, SUCCESSFUL, CANT_GET_PAYLOAD add 2 and 1 to those two counters.
        synchronized (integrationObjectPollingRequest) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                entityPollingRequest.getPollingStatistics().merge(messagePollingResult.getStatus(), 1, Integer::sum);
            }
        }
    }

    private boolean isRecorded(RecordingRequest recordingRequest, String messageProcessingLogId) {
        // Matches stored messages of this recording request whose group id is the log GUID, the
        // group id that receivedMessage sets.
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(recordingRequest.getOrganizationId());
        messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequest.getId()));
        messageSearchCriteria.setGroupIds(Collections.singletonList(messageProcessingLogId));
        return !messageDao.searchByCriteria(messageSearchCriteria, false).isEmpty();
    }

    private int recordedGroupsCount(RecordingRequest recordingRequest) {
        // Sums the inbound message counts of this recording request; each stored group has exactly
        // one inbound message, so this counts groups.
        return messageDao.selectInboundCountByRecordingRequestIds(Collections.singletonList(recordingRequest.getId()), false).stream()
            .mapToInt(counter -> counter.getCount())
            .sum();
    }

    private static boolean isCanceled(AbstractEntityPollingRequest entityPollingRequest) {
        // Cancellation is a status set on the polling request and is only checked between logs.
        return WsPollingStatus.NEED_TO_CANCEL.equals(entityPollingRequest.getStatus());
    }

    private static String condition(String field, String value) {
        // Builds a filter expression with single quotes doubled and null read as empty, e.g.
        // ("MessageGuid", "a'b") gives "MessageGuid eq 'a''b'".
        return String.format("%s eq '%s'", field, StringUtils.defaultString(value).replace("'", "''"));
    }
}
