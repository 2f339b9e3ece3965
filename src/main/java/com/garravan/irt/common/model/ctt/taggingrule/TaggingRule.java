/*
 * A tagging rule entity holding its condition, evaluator, target object type, platform and agents.
 * Extra settings are stored twice: as a JSON string in additionalData, and as an AdditionalData
 * object decoded from it only when first read. The decoded object is never written to JSON itself.
 * After changing the decoded object, call serializeAdditionalData() so that the string reflects
 * the change.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class TaggingRule extends AbstractEntity {

    private String tagName;
    private String tagId;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private EvaluatorType evaluatorType;
    private String condition;
    private Date creationDate;
    private String createdBy;
    private String organizationId;
    private Date lastCriteriaChangeDate;
    private List<Agent> agents;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;

    private String additionalData;

    /**
     * Kept out of JSON output, so the string field is the only form that gets serialized.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TaggingRule model.", additionalData), ex);
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The cached object is decoded only once, so changing the additionalData string later has
        // no effect until this field is set back to null.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static void deserializeAdditionalData(TaggingRule taggingRule) {
        // Null, empty or whitespace-only strings all get the default object, built from a
        // NullObjectScopeCriteria and an empty TaggingProcessInfo.
        if (StringUtils.isNotBlank(taggingRule.additionalData)) {
            taggingRule.setDeserializedAdditionalData(deserializeAdditionalData(taggingRule.additionalData));
        } else {
            taggingRule.setDeserializedAdditionalData(new AdditionalData(new NullObjectScopeCriteria(), new TaggingProcessInfo()));
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Malformed JSON throws an unchecked DataDeserializationException instead of returning
            // null.
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Agent model.", serializedAdditionalData), ex);
        }
    }

    public void serializeAdditionalData() {
        // This goes through the lazy getter, so a rule whose string is blank is saved as the JSON
        // of the default object.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private ObjectScopeCriteria objectScopeCriteria;
        private TaggingProcessInfo taggingProcessInfo;

        public TaggingProcessInfo getTaggingProcessInfo() {
            // Created on demand, so callers never get a null TaggingProcessInfo, although
            // objectScopeCriteria can still be null.
            if (taggingProcessInfo == null) {
                taggingProcessInfo = new TaggingProcessInfo();
            }
            return taggingProcessInfo;
        }
    }
}
