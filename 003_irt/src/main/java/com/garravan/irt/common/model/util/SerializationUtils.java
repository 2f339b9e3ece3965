package com.garravan.irt.common.model.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;

/**
 * Stores model objects as UTF-8 JSON bytes. Unknown properties are skipped on reading, so data
 * written by older versions still loads.
 */
public final class SerializationUtils {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private SerializationUtils() {
    }

    public static byte[] serialize(Object object) {
        try {
            return JSON_MAPPER.writeValueAsBytes(object);
        } catch (IOException ex) {
            throw new DataSerializationException("Couldn't serialize " + object, ex);
        }
    }

    public static <T> T deserialize(byte[] bytes, Class<T> type) {
        try {
            return JSON_MAPPER.readValue(bytes, type);
        } catch (IOException ex) {
            throw new DataDeserializationException("Couldn't deserialize " + type.getSimpleName(), ex);
        }
    }
}
