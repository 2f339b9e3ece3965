/*
 * Script test case entity that keeps its arguments and expected result as a JSON string plus a
 * cached parsed copy. The getter parses lazily and keeps the object, setting a new string drops
 * the cache, and serializeAdditionalData writes the cached object back, so edits to the parsed
 * object reach the string only after that call.
 */
package com.garravan.irt.common.model.groovyide;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScriptTestCase extends AbstractEntity {

    private String name;
    private String trackedObjectGroupId;
    private String functionHash;
    private String additionalData;

    /**
     * Excluded from JSON so only the string form is serialized; it is a derived cache of
     * additionalData.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private List<Argument> arguments;

        private ScriptTestCaseRunResult expectedResult;

    }

    private static final ObjectMapper jsonMapper;

    static {
        jsonMapper = new ObjectMapper();
        jsonMapper.registerModule(new Jdk8Module());
        // Unknown JSON properties are ignored, so stored strings with extra fields still parse.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are omitted, so an AdditionalData with no arguments or expected result
        // serializes to {}.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for ScriptTestCase model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh empty AdditionalData, so a missing string behaves as an
            // empty payload.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            // Malformed JSON is rethrown as DataDeserializationException carrying the raw string
            // and the cause.
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for ScriptTestCase model.", serializedAdditionalData),
                ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getter call parse the new string instead of
        // returning stale data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so if nothing was parsed yet the current string is parsed and
        // written back in the mapper's form.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }
}
