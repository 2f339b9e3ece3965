package com.garravan.integration.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the SAP systems (Cloud Integration tenants, Process Integration and its directory, TPM, API
 * Management, Event Mesh) that the client library talks to: each system is kept in memory, keyed by its
 * address, and each area (CPI designtime/runtime, directory, TPM, ...) keeps its own state object there.
 * The first request for a state loads the starting content (SystemStandInContent).
 */
public final class SystemStandIns {

    private static final Map<String, Map<Class<?>, Object>> SYSTEMS = new ConcurrentHashMap<>();
    private static boolean contentLoaded;

    private SystemStandIns() {
    }

    /**
     * The state of the given kind held by the system at systemKey, created by factory on first use.
     */
    public static <T> T state(String systemKey, Class<T> type, Supplier<T> factory) {
        loadContent();
        Map<Class<?>, Object> system = SYSTEMS.computeIfAbsent(normalize(systemKey), key -> new ConcurrentHashMap<>());
        return type.cast(system.computeIfAbsent(type, key -> factory.get()));
    }

    /**
     * Once, before any state is handed out; the loading itself asks for states (same thread, so it passes).
     */
    private static synchronized void loadContent() {
        if (!contentLoaded) {
            contentLoaded = true;
            SystemStandInContent.load(System.getProperty(SystemStandInContent.SETTING, SystemStandInContent.DEFAULT_LOCATION));
        }
    }

    private static String normalize(String systemKey) {
        String key = systemKey == null ? "" : systemKey.trim().toLowerCase();
        return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }
}
