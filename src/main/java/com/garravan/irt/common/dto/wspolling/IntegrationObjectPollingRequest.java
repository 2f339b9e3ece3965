/*
 * Serializable polling state of one integration object. It holds the test run and recording
 * request polling requests, the skipped root entries, counters and status. It also acts as a
 * ProgressLogger. logProgress and updateIntegrationPollingRequest are synchronized on this object,
 * so concurrent callers do not lose list additions or counter increments. Each processed entry is
 * filed under its owning entity by id, and that owner's polled count is recomputed on every
 * filing.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.progress.ProgressLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Polling of the messages of one integration object for the test runs and recording requests
 * of a global polling request. Kept in the integration object polling cache.
 */
@Getter
@Setter
@ToString(exclude = {"progressLogs"})
public class IntegrationObjectPollingRequest implements ProgressLogger, Serializable {

    private String integrationObjectPollingRequestId;
    private String ownerGlobalPoolingRequestId;
    private IntegrationObject integrationObject;
    private List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>();
    private List<RecordingRequestPollingRequest> recordingRequestPollingRequests = new ArrayList<>();
    private List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests = new ArrayList<>();
    private int totalCountOfTestRunResults;
    private int countOfProcessedRootMessageEntries;
    private int countOfSkippedRootMessageEntries;
    private boolean useNewPollingStrategyForProRegressionTestRuns;
    private String urlOfAgentToConnect;
    private String urlToGarravanCpiMessageBrowser;
    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private boolean hasGroupsWhichWereTestedWithoutAggregator;
    private List<AdviceEntity> adviceEntityList = new ArrayList<>();
    // Excluded from toString. It is appended to only through the synchronized logProgress.
    private List<String> progressLogs = new ArrayList<>();
    private boolean debugMode;
    private boolean ignoreMessagesCache;
    private WsPollingStatus status;
    private String reason;
    private boolean finished;
    private String errorMessage;

    // Synchronized, so lines logged from several threads are all kept in the list.
    public synchronized void logProgress(String message) {
        progressLogs.add(message);
    }

    /**
     * Files a processed message entry under its owner: the recording request (for recorded
     * messages) or test run with the given id. Entries owned by the integration object itself
     * are skipped root entries. The owner's count of polled entries is the number of its entries
     * that are no longer in progress.
     */
    public synchronized void updateIntegrationPollingRequest(
        MessageEntryPollingRequest messageEntryPollingRequest,
        String ownerEntityId,
        ReceivedMessage.Type receivedMessageType,
        String additionalMessage,
        MessageEntryPollingRequestStatus status
    ) {
        // Status and message are set before the owner is looked up, so an entry whose owner is
        // never found still carries them.
        messageEntryPollingRequest.setStatus(status);
        // A null message keeps any earlier message instead of clearing it.
        if (additionalMessage != null) {
            messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        }
        // A root entry that is not SKIPPED returns here without being stored or counted.
        if (integrationObject != null && Objects.equals(integrationObject.getId(), ownerEntityId)) {
            if (MessageEntryPollingRequestStatus.SKIPPED.equals(status)) {
                skippedMessageEntryPollingRequests.add(messageEntryPollingRequest);
                countOfSkippedRootMessageEntries++;
            }
            return;
        }
        // The received message type picks the list to search. RECORDED_MESSAGE searches only the
        // recording requests; any other type, null included, searches the test runs.
        List<? extends AbstractEntityPollingRequest> ownerCandidates = ReceivedMessage.Type.RECORDED_MESSAGE.equals(receivedMessageType)
            ? recordingRequestPollingRequests
            : testRunPollingRequests;
        for (AbstractEntityPollingRequest entityPollingRequest : ownerCandidates) {
            if (Objects.equals(entityPollingRequest.getEntityId(), ownerEntityId)) {
                // Putting by message entry id replaces an earlier copy of the same entry, so
                // repeated updates do not inflate the count below.
                entityPollingRequest.getMessageEntryPollingRequestMap().put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
                // Counts the whole map again instead of incrementing. Three entries with one
                // IN_PROGRESS give 2, and an entry with a null status counts as polled.
                entityPollingRequest.setCountOfPolledMessagesOrGroups((int) entityPollingRequest.getMessageEntryPollingRequestMap().values().stream()
                    .filter(entry -> !MessageEntryPollingRequestStatus.IN_PROGRESS.equals(entry.getStatus()))
                    .count());
                // Only initial entries raise the processed root count, once per call that files
                // them.
                if (messageEntryPollingRequest.isInitialMessageEntry()) {
                    countOfProcessedRootMessageEntries++;
                }
                // Stops at the first entity with a matching id. If none matches, the entry stays
                // unfiled and no counter changes.
                return;
            }
        }
    }
}
