/*
 * Runs one polling pass for a PI integration object: recording requests first, then test runs,
 * sharing a single PollingHttpClient that is closed when the pass ends. For recording requests it
 * works out how many message groups each still misses. It collects root message ids (chosen ones,
 * or ones found by the root messages finder from a start date) and sends all of them to the
 * polling pipeline in one call. It then recounts the stored groups to mark complete requests
 * FINISHED. For test runs it loads the message runs that have an external message id, sets each
 * run's required count, and hands the runs to the pipeline.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.testing.polling.pi.pipeline.PiMessagesPollingPipelineApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Polls the message groups of one PI integration object from the message monitor of its system:
 * for each recording request the root messages since it started (or in its historic lookup
 * period, or the chosen ones), up to the messages it still misses; for each test run the groups of
 * the messages it sent. A recording request that has all its messages is FINISHED.
 */
@Slf4j
@Service
public class PiWsPollingService {

    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;
    private final PiMessagesPollingPipelineApi piMessagesPollingPipeline;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final MessageRunDao messageRunDao;
    /**
     * The factory qualified for on-premise integration, used to build the HTTP client for each
     * polling pass.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    public PiWsPollingService(PiMessageRootMessagesFinder piMessageRootMessagesFinder,
                              PiMessagesPollingPipelineApi piMessagesPollingPipeline,
                              RecordingRequestDao recordingRequestDao,
                              MessageDao messageDao,
                              MessageRunDao messageRunDao,
                              @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
                              TlsSocketStrategy tlsSocketStrategy) {
        this.piMessageRootMessagesFinder = piMessageRootMessagesFinder;
        this.piMessagesPollingPipeline = piMessagesPollingPipeline;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.messageRunDao = messageRunDao;
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * A new client is created per pass and closed in the finally block even when polling throws.
     * Test runs are polled only after recording requests complete without an exception.
     */
    public void poll(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) throws IOException {
        PollingHttpClient pollingHttpClient = new PollingHttpClient(agent, httpClientsFactory, tlsSocketStrategy);
        try {
            pollRecordingRequests(agent, integrationObjectPollingRequest, pollingHttpClient);
            pollTestRuns(agent, integrationObjectPollingRequest, pollingHttpClient);
        } finally {
            pollingHttpClient.close();
        }
    }

    private void pollRecordingRequests(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest, PollingHttpClient pollingHttpClient) {
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = new ArrayList<>();
        List<String> rootMessageIds = new ArrayList<>();
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            // Finished requests are left out of the collected list, so they are neither polled nor
            // rechecked for completion.
            if (recordingRequestPollingRequest.isFinished()) {
                continue;
            }
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            RecordingRequest.AdditionalData recordingData = recordingRequest.getDeserializedAdditionalData();
            // Missing count is the target message count minus the inbound messages already stored
            // for the request. With a target of 10 and 7 stored, 3 groups are looked up. A result
            // of zero or less means no lookup.
            int missingMessagesCount = recordingRequest.getMessageCount() - recordedGroupsCount(recordingRequest);
            List<String> recordingRootMessageIds;
            // Chosen groups are always polled in full, whatever the missing count. A null list
            // means none.
            if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingData.getFetchPolicy())) {
                recordingRootMessageIds = recordingData.getRootMessageIds() != null ? new ArrayList<>(recordingData.getRootMessageIds()) : new ArrayList<>();
            } else if (missingMessagesCount > 0) {
                // Historic requests look back from their creation date by the lookup period in
                // days; a period of 7 starts the search one week before creation. Other requests
                // start at creation. Every search ends now.
                Date dateFrom = FetchPolicyType.HISTORIC_MESSAGES.equals(recordingData.getFetchPolicy()) && recordingData.getHistoricLookupPeriod() != null
                    ? DateUtils.addDays(recordingRequest.getCreationDate(), -recordingData.getHistoricLookupPeriod())
                    : recordingRequest.getCreationDate();
                // The lookup is capped at the missing count. Groups flagged invalid are dropped,
                // and each remaining group is identified by its root message's id.
                recordingRootMessageIds = piMessageRootMessagesFinder.lookupMessageGroups(
                        integrationObjectPollingRequest.getIntegrationObject(), agent, dateFrom, new Date(), missingMessagesCount,
                        integrationObjectPollingRequest.isDebugMode(), integrationObjectPollingRequest
                    ).stream()
                    .filter(messageGroupLookupResult -> !messageGroupLookupResult.isInvalid())
                    .map(MessageGroupLookupResult::getRootAfd)
                    .map(rootAfd -> rootAfd.getMessageId())
                    .toList();
            } else {
                // A request that already has all its messages still goes on the list so the
                // finishing check below can mark it FINISHED.
                recordingRootMessageIds = List.of();
            }
            integrationObjectPollingRequest.logProgress(String.format("Recording request %s: %s message groups to poll", recordingRequest.getId(), recordingRootMessageIds.size()));
            // The chosen root ids are written into the request's in-memory additional data. They
            // reach the database only when the request is finished and updated below.
            recordingData.setRootMessageIds(new ArrayList<>(recordingRootMessageIds));
            rootMessageIds.addAll(recordingRootMessageIds);
            recordingRequestPollingRequests.add(recordingRequestPollingRequest);
        }
        // The roots of all recording requests go to the pipeline in one call. The call is skipped
        // when there are none.
        if (!rootMessageIds.isEmpty()) {
            piMessagesPollingPipeline.pollPiMessagesForRecordings(rootMessageIds, agent, integrationObjectPollingRequest, recordingRequestPollingRequests, pollingHttpClient);
        }
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Counts are taken again after the pipeline has stored messages. Only STARTED requests
            // change state; with a target of 10 and 10 stored, the request becomes FINISHED.
            if (RecordingStatus.STARTED.equals(recordingRequest.getState()) && recordedGroupsCount(recordingRequest) >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(RecordingStatus.FINISHED);
                // Additional data is serialized before the update so the root ids set above are
                // saved with the new state.
                recordingRequest.serializeAdditionalData();
                recordingRequestDao.update(recordingRequest, false);
                integrationObjectPollingRequest.logProgress(String.format("Recording request %s has all its %s messages", recordingRequest.getId(), recordingRequest.getMessageCount()));
            }
        }
    }

    /**
     * Test runs already finished are ignored, and when none remain no message runs are loaded.
     */
    private void pollTestRuns(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest, PollingHttpClient pollingHttpClient) {
        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests().stream()
            .filter(testRunPollingRequest -> !testRunPollingRequest.isFinished())
            .toList();
        if (testRunPollingRequests.isEmpty()) {
            return;
        }
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(integrationObjectPollingRequest.getIntegrationObject().getOrganizationId());
        messageRunSearchCriteria.setTestRunIds(testRunPollingRequests.stream().map(TestRunPollingRequest::getEntityId).toList());
        // Message runs without an external message id are neither counted nor polled.
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false).stream()
            .filter(messageRun -> messageRun.getExternalMessageId() != null)
            .toList();
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            // Each test run requires as many messages as it has message runs with an external id.
            // A run with none gets 0.
            testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                (int) messageRuns.stream().filter(messageRun -> messageRun.getTestRunId().equals(testRunPollingRequest.getEntityId())).count()
            );
        }
        if (CollectionUtils.isNotEmpty(messageRuns)) {
            piMessagesPollingPipeline.pollPiTestMessages(messageRuns, agent, integrationObjectPollingRequest, testRunPollingRequests, pollingHttpClient);
        }
    }

    /**
     * Sums the inbound counters returned for this one recording request id. It is queried before
     * and after polling, so both the missing count and the completion check reflect stored data.
     */
    private int recordedGroupsCount(RecordingRequest recordingRequest) {
        return messageDao.selectInboundCountByRecordingRequestIds(Collections.singletonList(recordingRequest.getId()), false).stream()
            .mapToInt(counter -> counter.getCount())
            .sum();
    }
}
