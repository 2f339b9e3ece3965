/*
 * Rewrites per-system values of configuration parameters in place, using the landscape's
 * replacement rules. The first landscape item is the source system and every later item is a
 * target. Only target values are written, so the source value each rule tests stays the same
 * across rules. Rules run in list order over every inherited parameter, so a later substring rule
 * works on target values already rewritten by earlier ones.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RegExUtils;

/**
 * Customizes transport configuration parameters.
 *
 * Input parameter values are mapped to landscape's systems. Only parameters inherited from the source system
 * are processed. For each replacement rule of the landscape, the rule's value for the source system is matched
 * against the parameter's source system value (as a substring or as the whole value, depending on the rule type).
 * On a match, the target systems' values are replaced with the rule's values for these systems.
 */
@RequiredArgsConstructor
public class TransportConfigurationParameterCustomizer {

    /**
     * Supplies the ordered systems and the replacement rules; the order of its items decides which
     * system is the source.
     */
    private final Landscape landscape;

    /**
     * Customizes provided configuration parameters.
     *
     * @param inputParameters input configuration parameters.
     */
    public void apply(List<TransportConfigurationParameterData> inputParameters) {
        // Filtering works on a copy, so the caller's list keeps all its entries, while the shared
        // parameter objects are still changed in place.
        List<TransportConfigurationParameterData> parameterDataInheritedFromSourceList = new ArrayList<>(inputParameters);
        CollectionUtils.filter(
            parameterDataInheritedFromSourceList,
            parameterData -> parameterData.getTransportConfigurationParameterMetadata().isInheritFromSource()
        );
        applyReplacementParametersToTransportConfigurationParameters(
            landscape.getLandscapeItems(),
            landscape.getDeserializedAdditionalData().getReplacementRules(),
            parameterDataInheritedFromSourceList
        );
    }

    private void applyReplacementParametersToTransportConfigurationParameters(
        final List<LandscapeItem> landscapeItems,
        final List<ReplacementRule> replacementParameters,
        final List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        // An empty item list throws IndexOutOfBoundsException here, even when there are no rules.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        for (ReplacementRule replacementParameter : replacementParameters) {
            // Rule values are keyed by system description, while parameter values are keyed by
            // landscape item id; the result is null when the rule has no source entry.
            String replaceableSubstring = replacementParameter.getParameters().get(sourceLandscapeItem.getSystemDescription());
            applyReplacementParameterToTransportConfigurationParameters(
                landscapeItems,
                replaceableSubstring,
                replacementParameter,
                transportConfigurationParameterDataList
            );
        }
    }

    private void applyReplacementParameterToTransportConfigurationParameters(
        final List<LandscapeItem> landscapeItems,
        final String replaceableSubstring,
        final ReplacementRule replacementRule,
        final List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            applyReplacementParameterToTransportConfigurationParameter(
                landscapeItems,
                replaceableSubstring,
                replacementRule,
                transportConfigurationParameterData
            );
        }
    }

    private void applyReplacementParameterToTransportConfigurationParameter(
        final List<LandscapeItem> landscapeItems,
        final String replaceableString,
        final ReplacementRule replacementRule,
        final TransportConfigurationParameterData transportConfigurationParameterData
    ) {
        String sourceLandscapeItemId = landscapeItems.get(0).getId();
        String sourceValue = transportConfigurationParameterData.getLandscapeItemIdToValue().get(sourceLandscapeItemId);
        boolean isSubstring = replacementRule.getRuleType() == ReplacementRule.ReplacementRuleType.SUBSTRING;

        if (isSubstring) {
            // A substring rule needs both values present and the rule's source text contained in
            // the parameter's source value.
            if (sourceValue == null || replaceableString == null || !sourceValue.contains(replaceableString)) {
                return;
            }
        } else {
            // Any other rule type matches on whole-value equality, which also matches when both
            // values are null.
            if (!Objects.equals(sourceValue, replaceableString)) {
                return;
            }
        }

        // change target systems' values
        for (int ind = 1; ind < landscapeItems.size(); ind++) {
            LandscapeItem targetLandscapeItem = landscapeItems.get(ind);
            // A target missing from the rule maps to an empty string, so a substring rule deletes
            // the matched text and a whole-value rule blanks the value.
            String replacementToCharSequence = replacementRule.getParameters().getOrDefault(targetLandscapeItem.getSystemDescription(), "");
            if (isSubstring) {
                // Escapes dollar signs and backslashes so the rule value is inserted literally
                // rather than read as group references.
                replacementToCharSequence = Matcher.quoteReplacement(replacementToCharSequence);
            }
            String parameterValue = transportConfigurationParameterData.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
            String replacementString;
            if (isSubstring) {
                // Quoting makes regex characters match literally, and replacement runs on the
                // target's own value: target "dev-host/x", source text "dev-host" and target text
                // "qa-host" give "qa-host/x", while a null target value stays null.
                String regex = Pattern.quote(replaceableString);
                replacementString = RegExUtils.replaceAll(parameterValue, regex, replacementToCharSequence);
            } else {
                replacementString = replacementToCharSequence;
            }
            // Every target item gets an entry written back, even one that had no value before.
            transportConfigurationParameterData.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(), replacementString);
        }
    }
}
