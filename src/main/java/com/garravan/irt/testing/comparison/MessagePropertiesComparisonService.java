/*
 * Compares two property maps without regard to key case and returns readable difference messages.
 * Both maps are regrouped under lower-cased keys. Keys that match the default or caller-supplied
 * ignore prefixes are dropped, along with the fixed default properties; forcibly sent headers can
 * be exempted from this. What remains is split into three groups: keys only in the expected map,
 * keys only in the actual map, and shared keys whose value sets differ. Messages come out in that
 * group order, and within each group in hash-set iteration order.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ProTestingConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MessagePropertiesComparisonService {

    /**
     * Each template takes the original-case key; the third also takes the expected and actual
     * value sets, joined with ", ".
     */
    public static final String EXISTS_ONLY_IN_RECORDED_MSG_TEMPLATE = "Property %s was found only in the expected message.";
    public static final String EXISTS_ONLY_IN_TESTED_MSG_TEMPLATE = "Property %s was found only in the actual message.";
    public static final String DIFFERENT_VALUES_MSG_TEMPLATE = "Property %s has different values: '%s' (expected) and '%s' (actual).";

    /**
     * With no forcibly sent headers, every ignore rule applies as resolved.
     */
    public List<String> compareMessageProperties(
            Map<String, String> expectedMessageProperties,
            Map<String, String> actualMessageProperties,
            List<String> messagePropertyIgnoreExpressions
    ) {
        return compareMessageProperties(expectedMessageProperties, actualMessageProperties, messagePropertyIgnoreExpressions, Collections.emptyList());
    }

    public List<String> compareMessageProperties(
            Map<String, String> expectedMessageProperties,
            Map<String, String> actualMessageProperties,
            List<String> messagePropertyIgnoreExpressions,
            List<String> headersToSendForcibly) {

        // Keys in multi maps are lowered to compare keys in insensitive mode
        Map<String, Set<String>> expectedMessagePropertiesMultiSet = toLowerKeyMultiSet(expectedMessageProperties);
        // Keys that differ only in case merge: {"Foo":"1","foo":"2"} becomes {"foo":{"1","2"}}, so
        // values are compared as sets and duplicates collapse.
        Map<String, Set<String>> actualMessagePropertiesMultiSet = toLowerKeyMultiSet(actualMessageProperties);

        // Maps each lower-cased key back to one original spelling for the messages; if two keys
        // differ only in case, whichever the map iterates last wins.
        Map<String, String> lowCasedToNormalExpectedMessagePropertyKeyMap = createLowCasedToNormalKeyMap(expectedMessageProperties);
        Map<String, String> lowCasedToNormalActualMessagePropertyKeyMap = createLowCasedToNormalKeyMap(actualMessageProperties);

        // Prefixes are matched against the lower-cased key sets, so keys taken from the maps are
        // already lower-case.
        Set<String> ignoredPropertyKeys = resolveIgnoredPropertyKeys(
            messagePropertyIgnoreExpressions,
            headersToSendForcibly,
            expectedMessagePropertiesMultiSet.keySet(),
            actualMessagePropertiesMultiSet.keySet()
        );

        // Pruning happens before the set arithmetic, so an ignored key never appears in any of the
        // three groups.
        removeIgnoredMessagePropertiesFromMaps(expectedMessagePropertiesMultiSet, actualMessagePropertiesMultiSet, ignoredPropertyKeys);

        // If one input map is empty, every remaining key of the other side lands in its one-sided
        // group.
        Set<String> onlyInExpected = new HashSet<>(expectedMessagePropertiesMultiSet.keySet());
        onlyInExpected.removeAll(actualMessagePropertiesMultiSet.keySet());
        Set<String> onlyInActual = new HashSet<>(actualMessagePropertiesMultiSet.keySet());
        onlyInActual.removeAll(expectedMessagePropertiesMultiSet.keySet());

        Set<String> commonKeys = new HashSet<>(expectedMessagePropertiesMultiSet.keySet());
        commonKeys.retainAll(actualMessagePropertiesMultiSet.keySet());

        List<String> existsOnlyInRecorded = new ArrayList<>();
        for (String key : onlyInExpected) { // 'key' is lowered
            String normalKey = lowCasedToNormalExpectedMessagePropertyKeyMap.getOrDefault(key, key);
            existsOnlyInRecorded.add(String.format(EXISTS_ONLY_IN_RECORDED_MSG_TEMPLATE, normalKey));
        }

        List<String> existsOnlyInTested = new ArrayList<>();
        for (String key : onlyInActual) { // 'key' is lowered
            String normalKey = lowCasedToNormalActualMessagePropertyKeyMap.getOrDefault(key, key);
            existsOnlyInTested.add(String.format(EXISTS_ONLY_IN_TESTED_MSG_TEMPLATE, normalKey));
        }

        List<String> differentValues = new ArrayList<>();
        for (String key : commonKeys) { // 'key' is lowered
            // Both lookups hit, because the key came from the intersection.
            Set<String> expectedValues = expectedMessagePropertiesMultiSet.getOrDefault(key, Collections.emptySet());
            Set<String> actualValues = actualMessagePropertiesMultiSet.getOrDefault(key, Collections.emptySet());
            // Set equality ignores order: {a,b} against {b,a} matches, while {a} against {a,b} is
            // reported.
            if (!expectedValues.equals(actualValues)) {
                // The expected side's spelling is shown even if the actual map spells the key
                // differently.
                String normalKey = lowCasedToNormalExpectedMessagePropertyKeyMap.getOrDefault(key, key);
                differentValues.add(
                        String.format(DIFFERENT_VALUES_MSG_TEMPLATE, normalKey, StringUtils.join(expectedValues, ", "), StringUtils.join(actualValues, ", "))
                );
            }
        }

        // Order is fixed: expected-only, then actual-only, then differing values.
        List<String> differences = new ArrayList<>(existsOnlyInRecorded);
        differences.addAll(existsOnlyInTested);
        differences.addAll(differentValues);
        return differences;
    }

    /**
     * Uses default-locale toLowerCase, as createLowCasedToNormalKeyMap does, so lookups between
     * the two maps line up.
     */
    private Map<String, Set<String>> toLowerKeyMultiSet(Map<String, String> singleValMap) {
        return singleValMap.entrySet().stream()
                .collect(Collectors.groupingBy(
                        e -> e.getKey().toLowerCase(),
                        Collectors.mapping(Map.Entry::getValue, Collectors.toSet())
                ));
    }

    private Map<String, String> createLowCasedToNormalKeyMap(Map<String, String> messagePropertiesMap) {
        Map<String, String> lowCasedToNormalKeyMap = new HashMap<>();
        for (String messagePropertyKey : messagePropertiesMap.keySet()) {
            lowCasedToNormalKeyMap.put(messagePropertyKey.toLowerCase(), messagePropertyKey);
        }
        return lowCasedToNormalKeyMap;
    }

    /**
     * Builds the drop set. Under "*" every key from both sides is dropped; otherwise any key on
     * either side that starts with some prefix, ignoring case, is dropped. The fixed defaults and
     * the qualified default HTTP header names are always added, minus any exempted forcibly sent
     * headers.
     */
    private Set<String> resolveIgnoredPropertyKeys(
            List<String> messagePropertyIgnoreExpressions,
            List<String> headersToSendForcibly,
            Set<String> expectedMessagesKeySet,
            Set<String> actualMessagesKeySet
    ) {
        Set<String> ignoredPropertyKeys = new HashSet<>();
        Set<String> ignoredPropertyPrefixes = new HashSet<>();

        ignoredPropertyPrefixes.addAll(Arrays.asList(ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES));
        ignoredPropertyPrefixes.addAll(messagePropertyIgnoreExpressions);
        // "*" only counts as a whole entry; an entry such as "ab*" is treated as the literal
        // prefix "ab*".
        if (ignoredPropertyPrefixes.contains("*")) {
            ignoredPropertyKeys.addAll(expectedMessagesKeySet);
            ignoredPropertyKeys.addAll(actualMessagesKeySet);
        } else {
            // Example: prefix "x-" drops "x-trace" and "x-id" but not "ax-1"; an empty prefix
            // would match every key.
            for (String ignoredPropertyPrefix : ignoredPropertyPrefixes) {
                for (String recordedProperty : expectedMessagesKeySet) {
                    if (StringUtils.startsWithIgnoreCase(recordedProperty, ignoredPropertyPrefix)) {
                        ignoredPropertyKeys.add(recordedProperty);
                    }
                }
                for (String testedProperty : actualMessagesKeySet) {
                    if (StringUtils.startsWithIgnoreCase(testedProperty, ignoredPropertyPrefix)) {
                        ignoredPropertyKeys.add(testedProperty);
                    }
                }
            }
        }

        // These are added even under "*"; they are not looked up in the maps, so names absent from
        // both maps are harmless.
        ignoredPropertyKeys.addAll(new HashSet<>(Arrays.asList(ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)));
        ignoredPropertyKeys.addAll(ProTestingConstants.getQualifiedNamesOfDefaultCpiHttpHeaders());

        // Under "*", forcibly sent headers stay ignored.
        if (CollectionUtils.isNotEmpty(headersToSendForcibly) && !ignoredPropertyPrefixes.contains("*")) {
            for (String headerToSendForcibly : headersToSendForcibly) {
                // The test asks whether an expression starts with the header name, so header "foo"
                // stays ignored by expression "foo-bar" as well as "foo".
                boolean headerToSendForciblyIsInMessagePropertiesIgnoreExpressions = messagePropertyIgnoreExpressions
                    .stream().anyMatch(
                        messagePropertyIgnoreExpression ->
                            StringUtils.startsWithIgnoreCase(messagePropertyIgnoreExpression, headerToSendForcibly)
                    );
                if (!headerToSendForciblyIsInMessagePropertiesIgnoreExpressions) {
                    // Only the name qualified with the trace-message-header type title is removed,
                    // compared ignoring case; other keys caught by a prefix stay ignored.
                    ignoredPropertyKeys.removeIf(ignoredPropertyKey -> {
                        String qualifiedName = RunStepProperty.getQualifiedName(headerToSendForcibly, PropertyType.TRACE_MESSAGE_HEADER.getTitle());
                        return StringUtils.equalsIgnoreCase(ignoredPropertyKey, qualifiedName);
                    });
                }
            }
        }
        log.trace("Resolved ignored property keys: {}", ignoredPropertyKeys);
        return ignoredPropertyKeys;
    }

    private void removeIgnoredMessagePropertiesFromMaps(
            Map<String, Set<String>> expectedMessagePropertiesMultiSet,
            Map<String, Set<String>> actualMessagePropertiesMultiSet,
            Set<String> ignoredPropertyKeys
    ) {
        // Keys are lowered so that mixed-case defaults still match the lower-cased map keys;
        // removing an absent key does nothing.
        for (String ignoredConfiguration : ignoredPropertyKeys) {
            expectedMessagePropertiesMultiSet.remove(ignoredConfiguration.toLowerCase());
            actualMessagePropertiesMultiSet.remove(ignoredConfiguration.toLowerCase());
        }
    }

}
