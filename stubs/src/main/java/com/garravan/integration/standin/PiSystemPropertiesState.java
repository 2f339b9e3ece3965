// Stands in for the SAP system: the Java system properties of one PI/PO system (as its NWA system properties application shows them), in memory.
package com.garravan.integration.standin;

import java.util.Map;
import java.util.TreeMap;

/**
 * Property values of one system by service and property name, e.g. "XPI Adapter: XI" / "xiadapter.logger.conf".
 */
public class PiSystemPropertiesState {

    private final Map<String, Map<String, String>> services = new TreeMap<>();

    public static PiSystemPropertiesState of(String systemKey) {
        return SystemStandIns.state(systemKey, PiSystemPropertiesState.class, PiSystemPropertiesState::new);
    }

    public synchronized void setProperty(String service, String name, String value) {
        services.computeIfAbsent(service, key -> new TreeMap<>()).put(name, value);
    }

    /**
     * The properties of the service whose names match the filter, in which "*" stands for any text.
     */
    public synchronized Map<String, String> find(String service, String nameFilter) {
        String regex = java.util.regex.Pattern.quote(nameFilter).replace("*", "\\E.*\\Q");
        Map<String, String> result = new TreeMap<>();
        services.getOrDefault(service, Map.of()).forEach((name, value) -> {
            if (name.matches(regex)) {
                result.put(name, value);
            }
        });
        return result;
    }
}
