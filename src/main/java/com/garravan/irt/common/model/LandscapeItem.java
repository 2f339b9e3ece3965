/*
 * Models one system position in a landscape, linked by landscapeId and agentId, with an optional
 * loaded agent object. Per-item settings such as reviewer emails live in a JSON string with the
 * same lazy parse cache as Landscape. Read them through getDeserializedAdditionalData, change the
 * object, then call serializeAdditionalData() to store it; setAdditionalData clears the cache.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * One system (agent) of a landscape. The import flags are not stored: they are worked out for a
 * given transport before they are read.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"additionalData", "deserializedAdditionalData", "agent"})
@FieldDefaults(level = AccessLevel.PRIVATE)
public class LandscapeItem extends AbstractEntity {

    String landscapeId;
    String agentId;
    // Loaded object for agentId; it may be null, and then Landscape.getFirstTargetAgentSystemId
    // returns null.
    Agent agent;
    String systemDescription;
    String landscapeItemDefinition;
    String tagId;

    // These default to false until set, so a reader must not rely on them for an item that was not
    // prepared for the current transport.
    boolean possibilityToImportTo;
    boolean allTransportItemsAlreadyImported;
    boolean allTransportItemsSkipped;

    String additionalData;

    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "LandscapeItem");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "LandscapeItem");
    }

    /**
     * Parses once and caches the result until setAdditionalData replaces the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Drops the cached parse before storing the new string, so the next
    // getDeserializedAdditionalData reads the new value.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes the cached object back; without this call, changes made to the parsed object stay in
    // memory and never reach additionalData.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        /**
         * Who may approve transports into this item.
         */
        List<String> reviewerEmails = new ArrayList<>();
    }
}
