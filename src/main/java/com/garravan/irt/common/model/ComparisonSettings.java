package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ComparisonSettings extends AbstractEntity {

    private String message;
    private String partner;
    private String testCaseId;
    private String integrationObjectId;

    private String comparisonSettingsDataId;
    private String organizationId;
    private ComparisonSettingsData comparisonSettingsData;

    /**
     * Equality covers all four fields, nulls included, so a lookup hits only a rule whose unused
     * fields are also null.
     */
    public record Key(String message, String partner, String testCaseId, String integrationObjectId) {
    }

    @JsonIgnore
    public Key getComparisonSettingsKey() {
        return new Key(message, partner, testCaseId, integrationObjectId);
    }

    @JsonIgnore
    public ComparisonSettings getSelf() {
        return this;
    }

    /**
     * Picks the most specific rule for the given ids, trying keys from narrowest to broadest and
     * returning the first hit. An empty list or no match gives null.
     */
    public static ComparisonSettings getMostSuitableComparisonSettings(
        List<ComparisonSettings> comparisonSettingsList,
        String message, String partner, String testCaseId, String integrationObjectId) {
        Map<ComparisonSettings.Key, ComparisonSettings> comparisonSettingsMap = Utils.buildMapFromList(
            comparisonSettingsList,
            ComparisonSettings::getComparisonSettingsKey,
            ComparisonSettings::getSelf);
        ComparisonSettings comparisonSettings = null;
        // Test-case rules are tried only when testCaseId is non-null, and then they win over every
        // message, partner and object rule.
        if (testCaseId != null) {
            // search comparison settings with testCaseId + integrationObjectId to get special comparison settings rule for these ids
            comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(null, null, testCaseId, integrationObjectId));
            if (comparisonSettings != null) {
                return comparisonSettings;
            }
            // search comparison settings with testCaseId to get comparison settings rule for test case
            comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(null, null, testCaseId, null));
            if (comparisonSettings != null) {
                return comparisonSettings;
            }
        }
        // search comparison settings with message + partner + integrationObjectId
        // to get special comparison settings rule for this combination of partner, message and integrationObjectId
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(message, partner, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with partner + integrationObjectId
        // to get special comparison settings rule for this combination of partner and integrationObjectId
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(null, partner, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with message + integrationObjectId
        // to get special comparison settings rule for this combination of message and integrationObjectId
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(message, null, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with integrationObjectId
        // to get special comparison settings rule for this integrationObjectId
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(null, null, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with message + partner
        // to get special comparison settings rule for this combination of partner and message
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(message, partner, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with partner
        // to get special comparison settings rule for this partner
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(null, partner, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // search comparison settings with message
        // to get special comparison settings rule for this message
        comparisonSettings = comparisonSettingsMap.get(new ComparisonSettings.Key(message, null, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        // No rule matched at any level.
        return null;
    }
}
