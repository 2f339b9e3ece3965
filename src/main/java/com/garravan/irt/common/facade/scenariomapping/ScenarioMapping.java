/*
 * parse reads the text once into a map keyed by flattened lookup strings. getAndParseMapping is
 * then a single map lookup, so all the parsing happens in parse.
 */
package com.garravan.irt.common.facade.scenariomapping;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * The scenario mapping of an organization: which sender/receiver of one system stands for which
 * of another. One entry a line, "system|party|component=system|party|component" for a
 * communication component, or "system|party|component|interfaceName|interfaceNamespace=..." for a
 * scenario; the party may be empty. An entry holds in both directions.
 */
@Slf4j
public class ScenarioMapping {

    private static final String SEPARATOR = "|";

    // "fromSystem|key|toSystem" -> target
    private final Map<String, ParsedScenarioMappingDto> mappings = new LinkedHashMap<>();

    public static ScenarioMapping parse(String text) {
        ScenarioMapping scenarioMapping = new ScenarioMapping();
        // Null text gives an empty mapping. Any run of CR and LF characters counts as one
        // separator, so blank lines between entries disappear.
        for (String line : StringUtils.split(StringUtils.defaultString(text), "\r\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of -1 keeps trailing empty parts, so "a|b|c=" still yields two sides. A line
            // with two '=' characters yields three sides and is rejected.
            String[] sides = line.split("=", -1);
            String[] from = sides.length == 2 ? StringUtils.splitPreserveAllTokens(sides[0].trim(), SEPARATOR) : null;
            String[] to = sides.length == 2 ? StringUtils.splitPreserveAllTokens(sides[1].trim(), SEPARATOR) : null;
            // Both sides need the same field count, either 3 (component) or 5 (scenario).
            // splitPreserveAllTokens keeps empty fields, so "S1||C1=S2||C2" counts 3 fields with
            // an empty party.
            if (from == null || from.length != to.length || (from.length != 3 && from.length != 5)) {
                log.warn("Skipping malformed scenario mapping line: {}", line);
                continue;
            }
            // Each entry is stored in both directions so a lookup works from either system. A
            // later line with the same key overwrites an earlier one.
            scenarioMapping.put(from, to);
            scenarioMapping.put(to, from);
        }
        return scenarioMapping;
    }

    private void put(String[] from, String[] to) {
        // For example, "S1|P|C" mapped to "S2|Q|D" is stored under "S1|P|C|S2", which is what
        // getAndParseMapping("S1", "P|C", "S2") looks up.
        String key = String.join(SEPARATOR, Arrays.copyOfRange(from, 1, from.length));
        mappings.put(from[0] + SEPARATOR + key + SEPARATOR + to[0], new ParsedScenarioMappingDto(
            to[0], to[1], to[2], to.length > 3 ? to[3] : "", to.length > 4 ? to[4] : ""));
    }

    /**
     * The target on toSystemId of the entry for "party|component" or
     * "party|component|interfaceName|interfaceNamespace" on fromSystemId, or null when there is none.
     */
    public ParsedScenarioMappingDto getAndParseMapping(String fromSystemId, String key, String toSystemId) {
        return mappings.get(fromSystemId + SEPARATOR + key + SEPARATOR + toSystemId);
    }
}
