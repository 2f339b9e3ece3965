/*
 * Carries a polling snapshot for one integration object to the UI: base status fields go to
 * AbstractPollingRequestForUI, and this class adds nested recording and test-run polling requests,
 * skipped entries, counters, flags, advice and progress logs. Lombok generates the getters and a
 * builder over the constructor. For JSON, the progress log lines are sent as one newline-joined
 * string instead of an array.
 */
package com.garravan.irt.rest.polling.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.wspolling.AdviceEntity;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class IntegrationObjectPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private IntegrationObject integrationObject;
    private List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests;
    private List<TestRunPollingRequestForUI> testRunPollingRequests;
    private List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests;
    private int totalCountOfTestRunResults;
    private int countOfProcessedRootMessageEntries;
    private int countOfSkippedRootMessageEntries;
    private boolean useNewPollingStrategyForProRegressionTestRuns;
    private String urlOfAgentToConnect;
    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private boolean hasGroupsWhichWereTestedWithoutAggregator;
    private List<AdviceEntity> adviceEntityList;
    // serialized as a single joined string via getProgressLogsAsString()
    @JsonIgnore
    private List<String> progressLogs;
    private String urlToGarravanCpiMessageBrowser;
    private String integrationObjectPollingRequestId;

    @Builder
    public IntegrationObjectPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        String ownerGlobalPoolingRequestId,
        IntegrationObject integrationObject,
        List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests,
        List<TestRunPollingRequestForUI> testRunPollingRequests,
        List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests,
        int totalCountOfTestRunResults,
        int countOfProcessedRootMessageEntries,
        int countOfSkippedRootMessageEntries,
        boolean useNewPollingStrategyForProRegressionTestRuns,
        String urlOfAgentToConnect,
        boolean hasGroupsWhichNeedsToBeTestedWithAggregator,
        boolean hasGroupsWhichWereTestedWithoutAggregator,
        List<AdviceEntity> adviceEntityList,
        List<String> progressLogs,
        String integrationObjectPollingRequestId,
        String urlToGarravanCpiMessageBrowser
    ) {
        // The first seven arguments belong to the base class, which stores them. The fields below
        // keep the given references as they are, so the lists are not copied and later changes
        // through those references show up here.
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.integrationObject = integrationObject;
        this.recordingRequestPollingRequests = recordingRequestPollingRequests;
        this.testRunPollingRequests = testRunPollingRequests;
        this.skippedMessageEntryPollingRequests = skippedMessageEntryPollingRequests;
        this.totalCountOfTestRunResults = totalCountOfTestRunResults;
        this.countOfProcessedRootMessageEntries = countOfProcessedRootMessageEntries;
        this.countOfSkippedRootMessageEntries = countOfSkippedRootMessageEntries;
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
        this.urlOfAgentToConnect = urlOfAgentToConnect;
        this.hasGroupsWhichNeedsToBeTestedWithAggregator = hasGroupsWhichNeedsToBeTestedWithAggregator;
        this.hasGroupsWhichWereTestedWithoutAggregator = hasGroupsWhichWereTestedWithoutAggregator;
        this.adviceEntityList = adviceEntityList;
        this.progressLogs = progressLogs;
        this.integrationObjectPollingRequestId = integrationObjectPollingRequestId;
        this.urlToGarravanCpiMessageBrowser = urlToGarravanCpiMessageBrowser;
    }

    /**
     * Names this getter's output "progressLogs" in JSON, so the key is kept while its value
     * becomes a string.
     */
    @JsonProperty(value = "progressLogs")
    public String getProgressLogsAsString() {
        // A null list maps to null rather than an empty string, so the UI can tell "no logs" apart
        // from "empty logs".
        if (progressLogs == null) {
            return null;
        }
        // Gives each entry its own line, for example ["started", "done"] becomes "started\ndone".
        // An empty list gives "".
        return StringUtils.join(progressLogs, "\n");
    }
}
