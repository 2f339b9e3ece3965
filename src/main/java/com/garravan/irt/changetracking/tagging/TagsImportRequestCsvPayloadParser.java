/*
 * Parses the tags import CSV into ParseCsvPayloadResult lines and stops with an
 * ApplicationException at the first bad line or unknown type. The package-level helpers csvLines
 * and split are shared with the name-mapping parser.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the lines "tag;object name;object type" of a tags import file (',' also separates); the
 * first line is a header. The type is a type's name (CPI_IFLOW) or title (Integration Flow).
 */
@Component
public class TagsImportRequestCsvPayloadParser {

    public ParseCsvPayloadResult parseCsvPayload(TagsImportRequest importRequest) {
        ParseCsvPayloadResult result = new ParseCsvPayloadResult();
        List<String> lines = csvLines(importRequest.getCsvPayload());
        // Starts at index 1 to skip the header. The reported number i + 1 counts only non-blank
        // lines, so it can differ from the file's physical line when the file has blank lines.
        for (int i = 1; i < lines.size(); i++) {
            String[] columns = split(lines.get(i));
            // Columns beyond the third are ignored. The tag and object name are taken as trimmed
            // and may be empty strings.
            if (columns.length < 3) {
                throw new ApplicationException(String.format("Line %d of the tags import file needs a tag, an object name and an object type: %s", i + 1, lines.get(i)));
            }
            result.getLines().add(new ParseCsvPayloadResult.Line(columns[0], columns[1], objectType(columns[2], i + 1)));
        }
        return result;
    }

    static List<String> csvLines(String payload) {
        if (StringUtils.isBlank(payload)) {
            throw new ApplicationException("The tags import file is empty");
        }
        // \R matches any line break (\n, \r\n or \r). Blank lines are dropped before the header is
        // skipped, so a leading blank line is never taken as the header.
        return Arrays.stream(payload.split("\\R")).filter(StringUtils::isNotBlank).toList();
    }

    static String[] split(String line) {
        // The separator is chosen per line: any ';' makes it ';', otherwise ','. So "a;b,c" gives
        // [a, "b,c"]. String.split drops trailing empty columns, so "tag;name;" has only 2 columns
        // and fails the length check.
        return Arrays.stream(line.split(line.contains(";") ? ";" : ",")).map(String::trim).toArray(String[]::new);
    }

    private static TrackedObjectType objectType(String value, int lineNumber) {
        // Matches either the enum constant name or the title, ignoring case, and takes the first
        // match in declaration order.
        return Arrays.stream(TrackedObjectType.values())
            .filter(type -> type.name().equalsIgnoreCase(value) || type.getTitle().equalsIgnoreCase(value))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Line %d of the tags import file names an unknown object type: %s", lineNumber, value)));
    }
}
