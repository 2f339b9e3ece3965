/*
 * Jackson deserializer that reads a JSON value as text and strips leading and trailing whitespace,
 * so "  abc " becomes "abc".
 */
package com.garravan.irt.common.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class TrimmingStringDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String value = jsonParser.getValueAsString();
        // A null from the parser stays null instead of failing on trim().
        return value == null ? null : value.trim();
    }
}
