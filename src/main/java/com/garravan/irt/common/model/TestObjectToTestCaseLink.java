/*
 * Links a test integration object to a test case and carries extra data as a JSON string. The
 * static methods convert between that string and AdditionalData through the shared JSON mapper.
 * Conversion failures are wrapped in the model's serialization exceptions. Nothing here fills
 * deserializedAdditionalData from the string. Its Lombok getter returns whatever was last set, and
 * setAdditionalData clears it.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString(exclude = {"additionalData", "deserializedAdditionalData"})
@EqualsAndHashCode(exclude = {"additionalData", "deserializedAdditionalData"})
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TestObjectToTestCaseLink extends AbstractEntity {

    String testIntegrationObjectId;
    String testCaseId;

    String additionalData;

    // Left out of JSON, toString and equality, so two links match on their ids and the raw string
    // alone.
    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data " +
                    "%s for TestObjectToTestCaseLink model.", additionalData), ex);
        }
    }

    // The string goes straight to the mapper without a null check. Any IOException becomes a
    // DataDeserializationException that carries the input text.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data " +
                    "%s for TestObjectToTestCaseLink model.", serializedAdditionalData), ex);
        }
    }

    // Clearing the parsed copy keeps it from disagreeing with the new string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {
        /**
         * This is the only field in the extra data, so the JSON holds just this key.
         */
        String testSplitterObjectId;
    }
}
