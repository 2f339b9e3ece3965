/*
 * Base for stored entities: each carries an id and has a display title that defaults to that id.
 * Static helpers convert additional-data objects to JSON and back with one ObjectMapper shared by
 * every subclass. Subclasses pass their model name, and the short overloads also supply the label
 * "additional data". Jackson failures are rethrown as DataSerializationException or
 * DataDeserializationException, whose messages name the data, its content and the model.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored object, identified by its id. Entities keep their additional data as JSON written and
 * read with the shared jsonMapper.
 */
@Getter
@Setter
@ToString
public abstract class AbstractEntity implements Serializable {

    /**
     * Unknown JSON fields are ignored on read, so stored JSON with properties the target class
     * lacks still loads. Classes with no properties serialize instead of failing, and null fields
     * are left out of the output.
     */
    protected static final ObjectMapper jsonMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    protected String id;

    /**
     * The name a user knows the entity by, e.g. in a downloaded file's name; the id unless the
     * entity has a title of its own.
     */
    public String getEntityTitle() {
        return id;
    }

    /**
     * Writes the additional data of the named model as JSON with jsonMapper.
     */
    protected static String writeJson(Object value, String modelName) {
        return writeJson(value, "additional data", modelName);
    }

    protected static String writeJson(Object value, String dataName, String modelName) {
        try {
            return jsonMapper.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            // The message embeds the value's toString and the model name, and the Jackson
            // exception is kept as the cause.
            throw new DataSerializationException(
                String.format("Error occurred while serializing %s %s for %s model.", dataName, value, modelName), ex
            );
        }
    }

    /**
     * Reads the additional data of the named model with jsonMapper. A null string gives
     * whenNull's value; with no whenNull it fails like unreadable JSON.
     */
    protected static <T> T readJson(String json, Class<T> type, Supplier<T> whenNull, String modelName) {
        return readJson(json, type, whenNull, "additional data", modelName);
    }

    protected static <T> T readJson(String json, Class<T> type, Supplier<T> whenNull, String dataName, String modelName) {
        // A null string with no supplier falls through to readValue. Jackson rejects that null
        // content with an IllegalArgumentException, which the catch below wraps like a parse
        // error.
        if (json == null && whenNull != null) {
            return whenNull.get();
        }
        try {
            return jsonMapper.readValue(json, type);
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing %s %s for %s model.", dataName, json, modelName), ex
            );
        }
    }
}
