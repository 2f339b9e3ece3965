/*
 * Holds a map from SWC id to SWC name and a map from SWC id to an ordered set of ids, and builds
 * both from a JSON byte payload. It uses one shared Jackson mapper that the static block
 * configures once when the class loads.
 */
package com.garravan.irt.dao.dto;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;

public record SwcMappingObjectDto(Map<String, String> swcIdToSwcNameMap,
                                  Map<String, LinkedHashSet<String>> swcIdsMapping) {

    private static final ObjectMapper jsonMapper = new ObjectMapper();

    static {
        jsonMapper.registerModule(new Jdk8Module());
        // Unknown JSON fields are ignored, so a payload with extra properties still parses into
        // the two maps.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static SwcMappingObjectDto parseFromPayload(byte[] payload) throws IOException {
        try {
            return jsonMapper.readValue(payload, SwcMappingObjectDto.class);
        } catch (IOException ex) {
            // Any read failure is rethrown as an IOException with a fixed message, keeping the
            // parser's exception as the cause.
            throw new IOException("Can't parse SWC Mapping: ", ex);
        }
    }
}
