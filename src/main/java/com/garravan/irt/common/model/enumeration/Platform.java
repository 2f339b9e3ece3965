/*
 * Agent platforms, with fixed sublists for the features that support only some platforms, and a
 * filter by partial name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of system an agent connects to.
 */
public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB;

    public boolean isCpi() {
        return this == CPI;
    }

    /**
     * API_HUB is left out of these lists. List.of returns immutable lists, so callers can't change
     * them.
     */
    public static List<Platform> getAvailablePlatformsForCreatingAndTestingIntegrationObjects() {
        return List.of(CPI, PRO, API_MANAGEMENT);
    }

    public static List<Platform> getAvailablePlatformsForLandscape() {
        return List.of(CPI, PRO, API_MANAGEMENT);
    }

    public static List<Platform> getAvailablePlatformsForMonitoredMessagesPolling() {
        return List.of(CPI, PRO);
    }

    /**
     * Every platform whose name contains the given text, case-insensitively.
     */
    public static List<Platform> filterPlatformsByPartialName(String partialName) {
        List<Platform> platforms = new ArrayList<>();
        for (Platform platform : values()) {
            // Trims the input first. Null input matches nothing, because containsIgnoreCase is
            // false for null. Input of " " trims to "" and matches every platform.
            if (StringUtils.containsIgnoreCase(platform.name(), StringUtils.trim(partialName))) {
                platforms.add(platform);
            }
        }
        return platforms;
    }
}
