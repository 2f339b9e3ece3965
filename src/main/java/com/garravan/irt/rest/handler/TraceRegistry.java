/*
 * Keeps traces in one process-wide Caffeine cache keyed by trace id, so any caller can store a
 * trace and later look it up by id. Entries are evicted by approximate size or twelve hours after
 * being written.
 */
package com.garravan.irt.rest.handler;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class TraceRegistry {

    private static final int MAX_CACHE_SIZE_MB = 50;
    private static final int EXPIRATION_PERIOD_IN_HOURS = 12;

    /**
     * Only message and stack trace count toward the limit of 50 × 1024 × 1024 = 52,428,800 weight
     * units.
     */
    private static final Cache<String, Trace> TRACES = Caffeine.newBuilder()
        .maximumWeight(MAX_CACHE_SIZE_MB * 1024 * 1024)
        .weigher((String key, Trace value) ->
            weight(value.message()) + weight(value.stackTrace()))
        .expireAfterWrite(EXPIRATION_PERIOD_IN_HOURS, TimeUnit.HOURS)
        .build();

    /**
     * Returns null when the id was never stored, expired or was evicted.
     */
    public static Trace getTrace(String traceId) {
        return TRACES.getIfPresent(traceId);
    }

    public static void putTrace(String traceId, Trace trace) {
        TRACES.put(traceId, trace);
    }

    // approximate size in bytes, two bytes per char
    private static int weight(String string) {
        if (string == null) {
            return 0;
        }
        // A 1,000-character stack trace weighs 2,000.
        return string.length() * 2;
    }
}
