/*
 * Fills in defaults on an organization's settings map before it is used.
 * enrichPropertiesWithDefaultValues sends each of the three keys through putIfMissing, which
 * writes into the caller's map, so the map must be modifiable.
 */
package com.garravan.irt.common.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Defaults of the Garravan Bot settings that an organization has not set.
 */
public final class GarravanBotUtils {

    public static final boolean DEFAULT_ENABLE_GARRAVAN_BOT = false;
    public static final String DEFAULT_OPEN_AI_MODEL = "gpt-4o-mini";
    public static final double DEFAULT_OPEN_AI_TEMPERATURE = 1.0;

    private GarravanBotUtils() {
    }

    /**
     * Fills missing or blank enableGarravanBot, openAiDefaultModel and openAiDefaultTemperature in
     * place; values already set are kept.
     */
    public static void enrichPropertiesWithDefaultValues(Map<String, Object> properties) {
        putIfMissing(properties, "enableGarravanBot", DEFAULT_ENABLE_GARRAVAN_BOT);
        putIfMissing(properties, "openAiDefaultModel", DEFAULT_OPEN_AI_MODEL);
        putIfMissing(properties, "openAiDefaultTemperature", DEFAULT_OPEN_AI_TEMPERATURE);
    }

    private static void putIfMissing(Map<String, Object> properties, String name, Object defaultValue) {
        Object value = properties.get(name);
        // A value counts as missing when it is absent, mapped to null or a blank string. A
        // non-string value such as Boolean.FALSE or 0.0 is kept, so an explicit false is never
        // replaced. && binds tighter than ||, so stringValue is only read after instanceof
        // succeeds.
        if (value == null || value instanceof String stringValue && StringUtils.isBlank(stringValue)) {
            properties.put(name, defaultValue);
        }
    }
}
