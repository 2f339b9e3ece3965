/*
 * Holds one test run: its stored columns, values joined in from related rows, per-status message
 * counters, and run settings kept as JSON. resetCounters zeroes the counters, the inc methods
 * raise them one at a time while results are classified, and getTotalTestedMessagesCount sums
 * them. The settings follow a lazy cycle: getDeserializedAdditionalData parses and caches, callers
 * edit the cached object, serializeAdditionalData writes it back, and setAdditionalData drops the
 * cache. calcResultsGroupIdIntegerRepresentation gives the results short group numbers.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.common.model.supporttool.Alert;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * One run of a test case against a test integration object. The titles, system ids and
 * message/partner are joined in by the queries; the message counters are filled when the report is
 * built. Run settings (agent to connect, used test configuration, ...) are kept as JSON
 * additionalData.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestRun extends AbstractEntity {

    @JsonIgnore
    private String organizationId;

    @ToString.Include
    private String testCaseId;
    @ToString.Include
    private String testObjectId;
    @ToString.Include
    private String testingTemplateRunId;
    @ToString.Include
    private Date runDate;
    private String runBy;
    /**
     * Boxed, so a run without a recorded duration holds null.
     */
    private Integer duration;
    @ToString.Include
    private TestRunStatus status;
    private String excelReportId;
    private TestingReportType reportType;
    private Date lastReportBuildDate;
    @ToString.Include
    private TestCaseType testCaseType;
    private boolean hasConfidentialData;

    private String agentSystemId;
    private String testSystemId;
    private String agentObjectTitle;
    private String testObjectTitle;
    private String testCaseTitle;
    private String testingTemplateTitle;
    private String message;
    private String partner;

    /**
     * Stored copy of the sum. Read it through the getter, which recomputes it from the counters.
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;
    private int receivedMessagesCount;

    private boolean hasMessageRunsHavingSentWithErrorStatus;
    private boolean hasMessageRunsHavingMessageFailedStatus;
    private boolean hasMessageRunsWithAggregation;

    /**
     * JSON form of AdditionalData. Replace it only through setAdditionalData so that the cache is
     * dropped.
     */
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Related objects loaded separately for display and reports; no method of this class fills
     * them.
     */
    private List<TestRunResult> testRunResults;
    private IntegrationObject testIntegrationObject;
    private IntegrationObject senderIntegrationObject;
    private Agent testSystem;
    private List<Alert> alerts;
    private Set<PossibleScenarioMapping> possibleScenarioMappings;
    private TestRunStatistics statistics;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "TestRun");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        // Passes the class name and a constructor reference for AdditionalData to the inherited
        // readJson.
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "TestRun");
    }

    /**
     * Numbers the message groups of the given results 1, 2, 3... in the order the groups first
     * appear, so that results of one group share a number (groupIdInt). Results without a group
     * get null.
     */
    public static void calcResultsGroupIdIntegerRepresentation(List<TestRunResult> testRunResults) {
        // A plain HashMap is enough, because the numbers come from the map size and not from its
        // iteration order.
        Map<String, Integer> groupIdToInteger = new HashMap<>();
        for (TestRunResult testRunResult : testRunResults) {
            String groupId = testRunResult.getGroupId();
            // computeIfAbsent reads the size before inserting, so groups A, B, A and a result with
            // no group get 1, 2, 1 and null.
            testRunResult.setGroupIdInt(
                groupId == null ? null : groupIdToInteger.computeIfAbsent(groupId, key -> groupIdToInteger.size() + 1)
            );
        }
    }

    /**
     * Parsed once and cached; changes to the returned object are stored by serializeAdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Drop the parsed cache first; otherwise getDeserializedAdditionalData would return data
        // parsed from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses first when nothing is cached, so it also works on a run whose data was never
        // read.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public TestRun getSelf() {
        return this;
    }

    /**
     * For example "Orders--42 on 2024-05-01 10:00:00"; "Test Run" stands in for a missing test
     * case title.
     */
    @Override
    public String getEntityTitle() {
        // FastDateFormat instances are cached and thread-safe. A null runDate yields an empty date
        // string.
        String dateString = runDate != null ? FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(runDate) : "";
        // trim drops the space left by an empty date: title "Orders", id 42 and no date give
        // "Orders--42 on".
        return String.format("%s--%s on %s", testCaseTitle != null ? testCaseTitle : "Test Run", getId(), dateString).trim();
    }

    @JsonIgnore
    public String getIdOfAgentToConnect() {
        // Read from the parsed settings on every call, so it follows edits made to the cached
        // object.
        return getDeserializedAdditionalData().getIdOfAgentToConnect();
    }

    @JsonIgnore
    public String getSystemIdOfAgentToConnect() {
        return getDeserializedAdditionalData().getSystemIdOfAgentToConnect();
    }

    @JsonIgnore
    public String getTestSystemAgentId() {
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    /**
     * All counted results, whatever their status; recomputed from the counters on each call.
     */
    public int getTotalTestedMessagesCount() {
        // Also writes the sum back into the field. With 3 successful, 1 failed and 2 not received
        // messages, it returns 6.
        totalTestedMessagesCount = successfulMessagesCount + failedMessagesCount + notReceivedMessagesCount
            + unexpectedMessagesCount + notComparedMessagesCount + receivedMessagesCount;
        return totalTestedMessagesCount;
    }

    /**
     * Call this before counting results again; otherwise the inc methods add onto the previous
     * totals.
     */
    public void resetCounters() {
        totalTestedMessagesCount = 0;
        successfulMessagesCount = 0;
        failedMessagesCount = 0;
        notReceivedMessagesCount = 0;
        unexpectedMessagesCount = 0;
        notComparedMessagesCount = 0;
        receivedMessagesCount = 0;
    }

    /**
     * Each inc method adds one to its own counter and leaves the total to the getter.
     */
    public void incSuccessfulMessagesCount() {
        successfulMessagesCount++;
    }

    public void incFailedMessagesCount() {
        failedMessagesCount++;
    }

    public void incNotReceivedMessagesCount() {
        notReceivedMessagesCount++;
    }

    public void incUnexpectedMessagesCount() {
        unexpectedMessagesCount++;
    }

    public void incNotComparedMessagesCount() {
        notComparedMessagesCount++;
    }

    public void incReceivedMessagesCount() {
        receivedMessagesCount++;
    }

    /**
     * How the run was set up: the agent (system) messages are sent through, the test system, the
     * test object header or channel messages are sent to, and the test configuration in force.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private String agentObjectId;
        private String testObjectId;
        private String testSystemAgentId;
        private Platform testSystemPlatform;
        /**
         * Of these, the id and the system id are exposed directly on TestRun through its getters.
         */
        private String idOfAgentToConnect;
        private String systemIdOfAgentToConnect;
        private String urlOfAgentToConnect;
        private ProcessingType testCaseProcessingType;
        private MessageHeaderID targetTestObjectHeader;
        private CommunicationChannelID targetXiSenderChannel;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        /**
         * The comparison settings are kept by id and by title, so the title is available without
         * loading the settings.
         */
        private IntegrationObject.TestConfiguration usedTestConfiguration;
        private String usedComparisonSettingsId;
        private String usedComparisonSettingsTitle;
        private Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
        private Set<TestRunPollingRuntimeData> testRunPollingRuntimeDataSet;

        /**
         * Never null: a missing set is created empty and kept, so polling data can be added.
         */
        public Set<TestRunPollingRuntimeData> getTestRunPollingRuntimeDataSet() {
            if (testRunPollingRuntimeDataSet == null) {
                testRunPollingRuntimeDataSet = new HashSet<>();
            }
            return testRunPollingRuntimeDataSet;
        }
    }
}
