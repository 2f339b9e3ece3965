/*
 * Turns the optional mapping CSV into TagsImportObjectNameMappingRules. It reuses the line and
 * column splitting of TagsImportRequestCsvPayloadParser, so both files follow the same separator
 * and blank-line rules.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.TagsImportObjectNameMappingRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the rules "name in file;name in system" (a header line first); none when no rules are
 * given.
 */
@Component
public class TagsImportObjectNameMappingRulesCsvPayloadParser {

    public TagsImportObjectNameMappingRules parseObjectNameMappingRules(String payload) {
        Map<String, String> systemNamesByFileNames = new LinkedHashMap<>();
        // Blank input is checked here because csvLines throws on a blank payload. An absent
        // mapping file therefore gives an empty rule set instead of an error.
        if (StringUtils.isNotBlank(payload)) {
            List<String> lines = TagsImportRequestCsvPayloadParser.csvLines(payload);
            // The first non-blank line is skipped as the header, so a payload that holds only a
            // header gives no rules.
            for (String line : lines.subList(1, lines.size())) {
                String[] columns = TagsImportRequestCsvPayloadParser.split(line);
                // Lines with fewer than two columns are ignored, not rejected. A later line with
                // the same file name overwrites the earlier rule.
                if (columns.length >= 2) {
                    systemNamesByFileNames.put(columns[0], columns[1]);
                }
            }
        }
        return new TagsImportObjectNameMappingRules(systemNamesByFileNames);
    }
}
