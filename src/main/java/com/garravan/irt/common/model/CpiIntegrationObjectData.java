/*
 * Holds the tenant-side description of a CPI or API Management artifact, with extra settings kept
 * as a JSON string and parsed lazily into AdditionalData. As in the comparison settings entity,
 * the parsed object is cached, setAdditionalData drops the cache, and the no-argument
 * serializeAdditionalData writes changes back into the string. Several fields are held in memory
 * only: the downloaded artifact model and the per-source TestRunningData, which record where test
 * copies of the iFlow were deployed. The chain check reads the parsed data and fails fast when the
 * sender or the chained iFlows are absent.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Data of a CPI (or API Management) integration object: the artifact's names, ids and versions
 * on the tenant, plus JSON additional data.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "artifactModel", "testRunningDataMap", "chainedIFlowSenderTechnicalNameToSenderMetadataList"})
public class CpiIntegrationObjectData extends IntegrationObjectData {

    private String technicalName;
    private String displayedName;
    private String packageName;
    private String externalId;
    private String description;
    private String version;
    private String hash;
    private Date creationDate;
    private Date modificationDate;
    private String additionalData;

    // Left out of JSON and toString; filled by getDeserializedAdditionalData from the
    // additionalData string.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * The downloaded artifact, filled only while test iFlows are prepared.
     */
    @JsonIgnore
    private transient IFlowModel artifactModel;

    /**
     * Where and how tests of this iFlow run, per source of test data; kept in memory only.
     */
    @JsonIgnore
    private Map<SourceOfDataForTestCaseRunning, TestRunningData> testRunningDataMap = new EnumMap<>(SourceOfDataForTestCaseRunning.class);

    /**
     * For chains: the sender metadata of the chain's sender iFlow, by iFlow technical name.
     */
    private Map<String, List<SenderMetadata>> chainedIFlowSenderTechnicalNameToSenderMetadataList;

    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestRunningData implements Serializable {
        /**
         * Built with the Lombok builder; every field is optional and unset ones stay null.
         */
        private List<SenderMetadata> senderMetadataList;
        private String testIFlowTechnicalName;
        private String testIFlowPackageTechnicalName;
        private String taskId;
        private String designArtifactVersion;
        private String runtimeArtifactVersion;
        private String runtimeLocationId;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String packageTechnicalName;
        private String packageExternalId;
        private String designArtifactVersion;
        private String runtimeLocationId;
        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;
        private boolean initInboundMessageOrderNumberFromSapApplicationId;
        /**
         * Keeps insertion order, so serialized JSON lists the iFlows in the order they were added.
         */
        private Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList = new LinkedHashMap<>();
        private CpiObjectShortInfo senderIFlow;
        /**
         * New objects start with empty lists, so the chain check below fails only when the JSON
         * sets the list to null or it is emptied.
         */
        private List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();
        private List<MessageMappingObject> messageMappingObjects = new ArrayList<>();
        private boolean useOAuthForTesting;
        private String apiProxyTokenUrl;
        private String apiProxyClientId;
        private String apiProxyClientSecretCredentialId;
        private List<SubscriptionMetadata> subscriptionsMetadataForInput = new ArrayList<>();
    }

    // The static pair converts between AdditionalData and its JSON text; the instance methods
    // below use them to build and write back the cache.
    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "CpiIntegrationObjectData");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "CpiIntegrationObjectData");
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses only when no cached object exists, so callers share one instance and their edits
        // accumulate until serializeAdditionalData is called.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Replaces the Lombok setter; clearing the cache first keeps a later read from returning
        // data parsed from the previous string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Reads through the getter, so when nothing was cached the current string is parsed and
        // written again unchanged.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * A chain needs its sender iFlow and at least one chained iFlow.
     */
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        // The sender is checked first, so a chain lacking both reports only the missing sender;
        // for the chained list, null and empty fail alike.
        if (getDeserializedAdditionalData().getSenderIFlow() == null) {
            throw new ApplicationException(String.format("Sender iFlow is not defined for the iFlow chain %s", getTitle()));
        }
        if (CollectionUtils.isEmpty(getDeserializedAdditionalData().getChainedIFlows())) {
            throw new ApplicationException(String.format("Chained iFlows are not defined for the iFlow chain %s", getTitle()));
        }
    }
}
