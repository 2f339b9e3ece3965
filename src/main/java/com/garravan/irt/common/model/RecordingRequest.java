/*
 * Holds one recording request and its settings. The settings are kept as a JSON string in
 * additionalData and parsed lazily into an AdditionalData object cached in
 * deserializedAdditionalData. Readers go through getDeserializedAdditionalData; writers edit that
 * object and then call serializeAdditionalData to store it back as text, and setAdditionalData
 * drops the cache. The static fill helpers take a list of requests plus related rows loaded
 * separately, then join them in memory by id to set the agent object, the testing template, the
 * counters and the payload flag.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A request to record up to messageCount messages of one integration object (agent object).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"additionalData", "deserializedAdditionalData", "agentObject", "testingTemplate"})
public class RecordingRequest extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    private String agentObjectId;
    private String testRunId;
    private String testingTemplateId;
    private RecordingStatus state;
    private int messageCount;
    private Date creationDate;
    private String createdBy;
    private boolean hasConfidentialData;
    // JSON form of AdditionalData. Change it only through setAdditionalData so that the cached
    // parse is dropped.
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // filled by the fill* helpers, not stored
    private IntegrationObject agentObject;
    private TestingTemplate testingTemplate;
    // The inbound and outbound counts stay 0 for requests that the counter lists do not mention.
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private boolean allPayloadsLoaded;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "RecordingRequest");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        // Parsing goes through the inherited readJson, which gets the class name and a constructor
        // reference for AdditionalData.
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "RecordingRequest");
    }

    /**
     * Sets on each request the integration object its agentObjectId names (null when absent).
     */
    public static void fillAgentObjects(List<RecordingRequest> recordingRequests, List<IntegrationObject> integrationObjects) {
        // The map is built once per call, so each request costs a map lookup rather than a scan of
        // the list.
        Map<String, IntegrationObject> idToIntegrationObject = toIdMap(integrationObjects);
        recordingRequests.forEach(recordingRequest -> recordingRequest.setAgentObject(idToIntegrationObject.get(recordingRequest.getAgentObjectId())));
    }

    public static void fillTestingTemplates(List<RecordingRequest> recordingRequests, List<TestingTemplate> testingTemplates) {
        Map<String, TestingTemplate> idToTestingTemplate = toIdMap(testingTemplates);
        recordingRequests.forEach(recordingRequest -> recordingRequest.setTestingTemplate(idToTestingTemplate.get(recordingRequest.getTestingTemplateId())));
    }

    /**
     * The counters are keyed by recording request id; a request without a counter gets 0.
     */
    public static void fillInboundCount(List<RecordingRequest> recordingRequests, List<Counter> inboundCounters) {
        Map<String, Integer> counts = Counter.toMap(inboundCounters);
        recordingRequests.forEach(recordingRequest -> recordingRequest.setReceivedInboundCount(counts.getOrDefault(recordingRequest.getId(), 0)));
    }

    public static void fillOutboundCount(List<RecordingRequest> recordingRequests, List<Counter> outboundCounters) {
        Map<String, Integer> counts = Counter.toMap(outboundCounters);
        recordingRequests.forEach(recordingRequest -> recordingRequest.setReceivedOutboundCount(counts.getOrDefault(recordingRequest.getId(), 0)));
    }

    /**
     * The counters hold the messages whose payloads are still stored remotely only; a request
     * without such messages has all payloads loaded.
     */
    public static void fillAllPayloadsLoaded(List<RecordingRequest> recordingRequests, List<Counter> storedRemotelyCounters) {
        Map<String, Integer> counts = Counter.toMap(storedRemotelyCounters);
        // For counters {r1: 3}, request r1 gets false; request r2, absent from the map, counts as
        // 0 and gets true.
        recordingRequests.forEach(recordingRequest -> recordingRequest.setAllPayloadsLoaded(counts.getOrDefault(recordingRequest.getId(), 0) == 0));
    }

    private static <T extends AbstractEntity> Map<String, T> toIdMap(List<T> entities) {
        // A repeated id keeps the first entity. Without the merge function, Collectors.toMap would
        // throw IllegalStateException on a duplicate.
        return entities.stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
    }

    // Parses on first use and reuses the result, so edits to the returned object last until
    // serializeAdditionalData writes them back.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getDeserializedAdditionalData parse the new
        // string instead of returning the old object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so the cache is filled before writing even when the data was
        // never read.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * The agent of the recorded integration object, as stored when the request was created.
     */
    @JsonIgnore
    public String getAgentId() {
        // Read from the parsed JSON, so it reflects what was written into additionalData, not
        // agentObjectId.
        return getDeserializedAdditionalData().getAgentId();
    }

    /**
     * Receiver determinations live on the ABAP stack of a dual stack PI system.
     */
    @JsonIgnore
    public boolean isDualStackObject() {
        // True only for RECEIVER_DETERMINATION; a null agentObjectType gives false.
        return getDeserializedAdditionalData().getAgentObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION;
    }

    // Settings saved with the request as JSON. The Integer lookup periods can be null when they
    // were never set.
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentId;
        private IntegrationObjectType agentObjectType;
        private String runtimeLocationId;
        private IntegrationObject.RecordingConfiguration usedRecordingConfiguration;
        private boolean updateChannelsWithPassword;
        private List<String> messageProcessingLogIds;
        private FetchPolicyType fetchPolicy;
        private Integer historicLookupPeriod;
        private Integer dualStackHistoricLookupPeriod;
        private List<String> rootMessageIds;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        private boolean jmsIntegrationEnabled;
    }
}
