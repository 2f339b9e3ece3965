/*
 * Models a saved message monitor filter for one agent. The filter criteria sit in a JSON string
 * handled by the same lazy cache as the other entities. getDeserializedAdditionalData parses on
 * first use, serializeAdditionalData() writes changes back, and setAdditionalData discards the
 * cached object.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A saved filter over the CPI message processing logs of one agent. When access is not restricted
 * by user role, users holding fullAccessRole may see payloads and attachments.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class MessageMonitorFilter extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    private String agentId;
    private String name;
    private boolean restrictAccessByUserRole;
    private String fullAccessRole;
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "MessageMonitorFilter");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        // Same readJson call as the other entities; the fallback AdditionalData::new has no list
        // initializers, so statuses and artifacts start null rather than empty.
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "MessageMonitorFilter");
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clears the cached parse before replacing the string, so a later read does not return the old
     * filter settings.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached settings back; on a filter whose string was never read, it parses and
     * rewrites the string.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * The filtering settings, as chosen in MessageMonitorFilterRequest.
     */
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String runtimeLocationId;
        private List<MessageMonitorFilterStatus> statuses;
        private String customStatus;
        private MessageMonitorFilterPeriod period;
        private MessageMonitorFilterStrategy strategy;
        private String sender;
        private String receiver;
        private List<MessageMonitorRuntimeArtifact> artifacts;
    }

    /**
     * An integration artifact deployed on the CPI runtime that the filter can be limited to.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MessageMonitorRuntimeArtifact implements Serializable {

        /**
         * The all-args constructor takes id, name and type in this field order, so reordering the
         * fields changes its parameters.
         */
        private String id;
        private String name;
        private String type;
    }
}
