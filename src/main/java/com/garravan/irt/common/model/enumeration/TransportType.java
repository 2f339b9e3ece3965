/*
 * The three transport origins, plus a text-search helper that turns a partial user entry into the
 * matching types, returned in declaration order.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * FILE is a transport made by the program itself; CTS_ROOT and CTS_CHILD mirror a transport request
 * of the system's own transport management and its child requests.
 */
public enum TransportType {
    FILE,
    CTS_ROOT,
    CTS_CHILD;

    /**
     * Every type whose name contains the given text, case-insensitively.
     */
    public static List<TransportType> filterTransportTypesByPartialName(String partialName) {
        List<TransportType> transportTypes = new ArrayList<>();
        for (TransportType transportType : values()) {
            // Trimmed text is matched against constant names: "cts" returns CTS_ROOT and
            // CTS_CHILD, "root" only CTS_ROOT; null trims to null and matches nothing, giving an
            // empty list.
            if (StringUtils.containsIgnoreCase(transportType.name(), StringUtils.trim(partialName))) {
                transportTypes.add(transportType);
            }
        }
        return transportTypes;
    }
}
