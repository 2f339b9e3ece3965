// Stands in for the SAP system: the Trading Partner Management objects (B2B Integration Cockpit) of one PI/PO system, in memory.
package com.garravan.integration.standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The TPM objects of one system by type (AGREEMENT, CERTIFICATE_PROFILE, CODELIST, FUNCTIONAL_PROFILE, PARTNER, TEMPLATE):
 * each id with its name (an agreement's description).
 */
public class PiTpmState {

    private final Map<String, Map<String, String>> objects = new LinkedHashMap<>();

    public static PiTpmState of(String systemKey) {
        return SystemStandIns.state(systemKey, PiTpmState.class, PiTpmState::new);
    }

    public synchronized void put(String type, String id, String name) {
        objects.computeIfAbsent(type, key -> new LinkedHashMap<>()).put(id, name);
    }

    /**
     * The objects of the type: id to name.
     */
    public synchronized Map<String, String> find(String type) {
        return new LinkedHashMap<>(objects.getOrDefault(type, Map.of()));
    }
}
