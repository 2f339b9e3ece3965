/*
 * Turns two maps of mapping-to-payload, one for each iFlow version, into a name-sorted list of
 * old/new pairs. Mappings are matched on the mapping part of their names. The built result also
 * carries the report file name and the flag about removing the iFlow name.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * The message mappings to compare, paired by name, and the report's file name.
 */
@Getter
@Builder
@ToString
public class BuildComparisonReportOfOldAndNewMessageMappingsRequest {

    /**
     * One pair for each distinct matched name from either side, in alphabetical order.
     */
    private final List<PairOfMessageMappings> pairsOfMessageMappings;
    private final boolean doRemoveIFlowNameFromReport;
    private final String fileName;

    /**
     * Pairs the mappings of two iFlow versions by name; a mapping found on one side only is paired
     * with nothing.
     */
    public static BuildComparisonReportOfOldAndNewMessageMappingsRequest create(Map<TrackedObject, byte[]> oldMessageMappingToPayload,
                                                                               Map<TrackedObject, byte[]> newMessageMappingToPayload,
                                                                               String fileName,
                                                                               boolean doRemoveIFlowNameFromReport) {
        Map<String, Map.Entry<TrackedObject, byte[]>> oldByName = byName(oldMessageMappingToPayload);
        Map<String, Map.Entry<TrackedObject, byte[]>> newByName = byName(newMessageMappingToPayload);
        // The TreeSet merges the names of both versions without duplicates and sorts them. For
        // example, old {b, a} and new {a, c} give a, b, c.
        TreeSet<String> names = new TreeSet<>(oldByName.keySet());
        names.addAll(newByName.keySet());
        List<PairOfMessageMappings> pairs = new ArrayList<>();
        for (String name : names) {
            // Either lookup is null for a name found on one side only; that pair then has a null
            // object and a null payload on that side.
            Map.Entry<TrackedObject, byte[]> oldEntry = oldByName.get(name);
            Map.Entry<TrackedObject, byte[]> newEntry = newByName.get(name);
            pairs.add(PairOfMessageMappings.builder()
                .oldMessageMapping(oldEntry == null ? null : oldEntry.getKey())
                .oldMessageMappingPayload(oldEntry == null ? null : oldEntry.getValue())
                .newMessageMapping(newEntry == null ? null : newEntry.getKey())
                .newMessageMappingPayload(newEntry == null ? null : newEntry.getValue())
                .build());
        }
        return builder().pairsOfMessageMappings(pairs).fileName(fileName).doRemoveIFlowNameFromReport(doRemoveIFlowNameFromReport).build();
    }

    /**
     * Keys each entry by the text after the first '|', so "flowA|MM_Order" gives "MM_Order". The
     * whole name is used when there is no '|' or nothing follows it. When two entries share a key,
     * the later one in iteration order replaces the earlier, so only one of them is paired.
     */
    private static Map<String, Map.Entry<TrackedObject, byte[]>> byName(Map<TrackedObject, byte[]> mappingToPayload) {
        Map<String, Map.Entry<TrackedObject, byte[]>> byName = new LinkedHashMap<>();
        // the iFlow part of "iFlow|mapping" names differs between versions renamed by a transport
        mappingToPayload.entrySet().forEach(entry -> byName.put(StringUtils.substringAfter(entry.getKey().getName(), "|").isEmpty()
            ? entry.getKey().getName() : StringUtils.substringAfter(entry.getKey().getName(), "|"), entry));
        return byName;
    }
}
