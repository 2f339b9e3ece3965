/*
 * Produces report lines for JSON values and holds the helpers the object and array printers share.
 * Each line carries the value's id, its counterpart's id, its diff type and its path, so the lines
 * of a value on both sides of the report can be matched.
 */
package com.garravan.diff.core.printer.json;

import com.fasterxml.jackson.databind.node.TextNode;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.json.JsonElementDto;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Prints a JSON value with its whole content on one line, as in "name": {"a":1}, with the value's
 * diff type. The other JSON printers use it for created, deleted and changed values and for
 * scalars.
 */
public class JsonDefaultDiffPrinter implements ItemDiffPrinter<JsonElementDto> {

    @Override
    public List<DiffLine> print(JsonElementDto jsonElementDto, int baseIndent, ComparisonParameters comparisonParameters) {
        List<DiffLine> diffLines = new ArrayList<>();
        // toString gives compact JSON, so nested content stays on this one line: member "a"
        // holding {"b":[1,2]} prints as "a": {"b":[1,2]}.
        diffLines.add(createDiffLine(jsonElementDto, withName(jsonElementDto, jsonElementDto.getValue().toString()), baseIndent));
        return diffLines;
    }

    /**
     * Whether a value is printed member by member: only unchanged objects and arrays with content.
     */
    static boolean isExpandable(JsonElementDto jsonElementDto) {
        // The comparator leaves two objects or two arrays NONE even when their members differ, so
        // those are expanded and the differences show lower down; a scalar has no children and is
        // never expanded.
        return DiffType.NONE.equals(jsonElementDto.getDiffType()) && !jsonElementDto.getChildren().isEmpty();
    }

    /**
     * Opening line, the children as the child printer prints them one level deeper, closing line.
     */
    static List<DiffLine> printContainer(JsonElementDto jsonElementDto, int baseIndent, String opening, String closing, Function<JsonElementDto, List<DiffLine>> childPrinter) {
        List<DiffLine> diffLines = new ArrayList<>();
        // Only the opening line shows the member name.
        diffLines.add(createDiffLine(jsonElementDto, withName(jsonElementDto, opening), baseIndent));
        jsonElementDto.getChildren().forEach(child -> diffLines.addAll(childPrinter.apply(child)));
        // The closing line reuses the container's id, diff type and path, so both brackets link to
        // the same counterpart.
        diffLines.add(createDiffLine(jsonElementDto, closing, baseIndent));
        return diffLines;
    }

    /**
     * Puts the quoted member name, if any, in front of the text.
     */
    private static String withName(JsonElementDto jsonElementDto, String text) {
        // The TextNode prints quoted and JSON-escaped, so a key a"b appears as "a\"b".
        return jsonElementDto.getName() != null ? TextNode.valueOf(jsonElementDto.getName()) + ": " + text : text;
    }

    /**
     * Element name and unique path are both the value's path.
     */
    private static DiffLine createDiffLine(JsonElementDto jsonElementDto, String sourceLine, int indent) {
        // A value without a counterpart, such as a created or deleted one, gets a null target id.
        return DiffLine.create(
            jsonElementDto.getId(),
            jsonElementDto.getTargetJsonElementDto() != null ? jsonElementDto.getTargetJsonElementDto().getId() : null,
            sourceLine,
            jsonElementDto.getDiffType(),
            FileType.JSON,
            jsonElementDto.getPath(),
            jsonElementDto.getPath(),
            indent
        );
    }

}
