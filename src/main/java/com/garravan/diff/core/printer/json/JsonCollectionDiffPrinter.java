/*
 * Prints a JSON array either item by item or as one line, depending on its diff type and content.
 * It and the object printer hand values to each other, so both setters must be wired before
 * printing.
 */
package com.garravan.diff.core.printer.json;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.json.JsonElementDto;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.List;

import lombok.Setter;

/**
 * Prints an unchanged JSON array item by item between brackets, each item through the object
 * printer. Anything that is not an array goes to the object printer, changed arrays to the default
 * printer.
 */
@Setter
public class JsonCollectionDiffPrinter implements ItemDiffPrinter<JsonElementDto> {

    private ItemDiffPrinter<JsonElementDto> jsonDefaultDiffPrinter;

    private ItemDiffPrinter<JsonElementDto> jsonObjectDiffPrinter;

    @Override
    public List<DiffLine> print(JsonElementDto jsonElementDto, int baseIndent, ComparisonParameters comparisonParameters) {
        // Sending non-arrays to the object printer lets either printer be given any value.
        if (!jsonElementDto.getValue().isArray()) {
            return jsonObjectDiffPrinter.print(jsonElementDto, baseIndent, comparisonParameters);
        }
        // An array with any diff type, or an empty one, prints as a single line such as "items":
        // [1,2].
        if (!JsonDefaultDiffPrinter.isExpandable(jsonElementDto)) {
            return jsonDefaultDiffPrinter.print(jsonElementDto, baseIndent, comparisonParameters);
        }
        // Items have no name, so they print without a key one level deeper; both brackets carry
        // the array's own id and diff type.
        return JsonDefaultDiffPrinter.printContainer(jsonElementDto, baseIndent, "[", "]",
            item -> jsonObjectDiffPrinter.print(item, baseIndent + 1, comparisonParameters));
    }

}
