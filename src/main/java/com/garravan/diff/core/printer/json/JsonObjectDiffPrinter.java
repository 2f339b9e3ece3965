/*
 * Prints a JSON value, expanding unchanged non-empty objects so that the lines follow the
 * document's nesting. It recurses into members itself and shares the bracket layout with the
 * default printer.
 */
package com.garravan.diff.core.printer.json;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.json.JsonElementDto;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.List;

import lombok.Setter;

/**
 * Prints an unchanged JSON object member by member between braces, so that only the differing
 * members carry a diff type. Arrays go to the collection printer, everything else to the default
 * printer.
 */
@Setter
public class JsonObjectDiffPrinter implements ItemDiffPrinter<JsonElementDto> {

    private ItemDiffPrinter<JsonElementDto> jsonDefaultDiffPrinter;

    private ItemDiffPrinter<JsonElementDto> jsonCollectionDiffPrinter;

    @Override
    public List<DiffLine> print(JsonElementDto jsonElementDto, int baseIndent, ComparisonParameters comparisonParameters) {
        if (jsonElementDto.getValue().isArray()) {
            return jsonCollectionDiffPrinter.print(jsonElementDto, baseIndent, comparisonParameters);
        }
        // Scalars, empty objects and objects with any diff type end here as a single line.
        if (!jsonElementDto.getValue().isObject() || !JsonDefaultDiffPrinter.isExpandable(jsonElementDto)) {
            return jsonDefaultDiffPrinter.print(jsonElementDto, baseIndent, comparisonParameters);
        }
        // Members recurse through this same method one level deeper, so an array member goes on to
        // the collection printer. Example at baseIndent 0: "{" at 0, "a": 1 at 1, "}" at 0.
        return JsonDefaultDiffPrinter.printContainer(jsonElementDto, baseIndent, "{", "}",
            member -> print(member, baseIndent + 1, comparisonParameters));
    }

}
