/*
 * Turns two lists of externalized parameters into sorted key-to-value maps. For every key in
 * either map except the excluded ones, it reports whether the key is missing on one side or has
 * different values, with no state kept between calls.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Compares the externalized parameters of an iFlow's design time with those of its deployed
 * version, by key.
 */
public class ConfigurationComparator {

    /**
     * One line per parameter that differs, in key order; the excluded keys are not compared.
     */
    public List<String> compareConfigurations(List<CpiExternalConfiguration> designTimeConfigurations,
                                              List<CpiExternalConfiguration> runtimeConfigurations,
                                              Collection<String> excludedKeys) {
        Map<String, String> designTime = toMap(designTimeConfigurations);
        Map<String, String> runtime = toMap(runtimeConfigurations);
        TreeSet<String> keys = new TreeSet<>(designTime.keySet());
        keys.addAll(runtime.keySet());
        // Excluded keys are removed from the union, so they are never reported, even when present
        // on only one side.
        keys.removeAll(excludedKeys);
        List<String> differences = new ArrayList<>();
        for (String key : keys) {
            // Presence is tested with containsKey, so a parameter with a null value still counts
            // as present, and Objects.equals treats two nulls as equal. Example: design time {a=1,
            // b=2} and runtime {b=3, c=4} give three lines in the order a, b, c.
            if (!designTime.containsKey(key)) {
                differences.add(String.format("Parameter %s is deployed with '%s' but is not in the design time configuration", key, runtime.get(key)));
            } else if (!runtime.containsKey(key)) {
                differences.add(String.format("Parameter %s ('%s') is not in the deployed configuration", key, designTime.get(key)));
            } else if (!Objects.equals(designTime.get(key), runtime.get(key))) {
                differences.add(String.format("Parameter %s: design time '%s', deployed '%s'", key, designTime.get(key), runtime.get(key)));
            }
        }
        return differences;
    }

    private static Map<String, String> toMap(List<CpiExternalConfiguration> configurations) {
        Map<String, String> keyToValue = new TreeMap<>();
        // A null list is read as empty; a repeated key keeps its last value.
        for (CpiExternalConfiguration configuration : CollectionUtils.emptyIfNull(configurations)) {
            keyToValue.put(configuration.getParameterKey(), configuration.getParameterValue());
        }
        return keyToValue;
    }
}
