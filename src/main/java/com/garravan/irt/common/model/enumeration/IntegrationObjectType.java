/*
 * Integration object kinds with display titles, plus a helper that turns free search text into the
 * matching kinds.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Kind of integration object; the short title is what users see and filter by.
 */
@Getter
public enum IntegrationObjectType {
    ICO("ICO"),
    SENDER_AGREEMENT("Sender Agreement"),
    RECEIVER_AGREEMENT("Receiver Agreement"),
    RECEIVER_DETERMINATION("Receiver Determination"),
    IFLOW("iFlow"),
    CHAIN("Chain"),
    API_PROXY("API Proxy"),
    EVENT_MESH("Event Mesh"),
    B2B_SCENARIO("B2B Scenario");

    private final String shortTitle;

    IntegrationObjectType(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    /**
     * Blank input returns null; otherwise every type whose short title contains the text,
     * case-insensitively.
     */
    public static List<IntegrationObjectType> convertFromPartOfShortTitle(String partOfShortTitle) {
        // This null is different from the empty list returned when the text matches nothing, such
        // as "xyz", so callers must handle both results.
        if (StringUtils.isBlank(partOfShortTitle)) {
            return null;
        }
        List<IntegrationObjectType> types = new ArrayList<>();
        for (IntegrationObjectType type : values()) {
            // Matches against the titles, not the constant names; "agree" gives SENDER_AGREEMENT
            // and RECEIVER_AGREEMENT.
            if (StringUtils.containsIgnoreCase(type.shortTitle, partOfShortTitle)) {
                types.add(type);
            }
        }
        return types;
    }
}
