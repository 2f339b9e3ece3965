/*
 * Holds one migration record whose request details are kept in additionalData as a JSON string,
 * with an AdditionalData object parsed from it on demand and cached. Reads go through
 * getDeserializedAdditionalData, which parses on first use. Replacing the string drops the cache,
 * and edits to the cached object reach the string only after serializeAdditionalData() is called.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class B2BMigrationItem extends AbstractEntity {

    /**
     * Marked JsonIgnore, so Jackson skips it when this item is written or read as JSON.
     */
    @JsonIgnore
    private String organizationId;
    private String operationMappingGroupId;
    private String cpiAgentId;
    private String cpiIflowIntegrationObjectId;
    private String agreementGroupId;
    private String b2bScenarioIntegrationObjectId;
    private String iflowProcessDirectUrl;
    private boolean createGenericMapping;
    private boolean useGenericMapping;
    private String migratedBy;
    private Date migratedAt;

    private String additionalData;

    /**
     * Cache of the parsed additionalData, where null means not yet parsed; it is ignored by
     * Jackson so only the string form is carried.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private TrackedObject operationMapping;
    private Agent cpiAgent;

    /**
     * Parses only while the cache is null; a null string yields a fresh empty AdditionalData,
     * which is cached so edits to it survive between calls.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for B2BMigrationItem model.", additionalData
                ),
                ex
            );
        }
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read re-parse this new string instead of returning the
        // object parsed from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Because it goes through the getter, an item never parsed is parsed first and re-encoded.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(this.getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            // Parse failures are rethrown as DataDeserializationException with the raw string in
            // the message.
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for B2BMigrationItem model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(B2BMigrationItem b2bMigrationItem) {
        b2bMigrationItem.setDeserializedAdditionalData(deserializeAdditionalData(b2bMigrationItem.additionalData));
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private B2BMigrationRequestData b2bMigrationRequestData;
        private List<CpiResource> cpiResources;

    }

}
