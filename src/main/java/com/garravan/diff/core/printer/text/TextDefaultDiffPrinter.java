/*
 * Numbers and indents text lines in place, every line at baseIndent.
 */
package com.garravan.diff.core.printer.text;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints compared text lines as they are, numbering them from 1 in their order.
 */
public class TextDefaultDiffPrinter implements ItemDiffPrinter<List<DiffLine>> {

    @Override
    public List<DiffLine> print(List<DiffLine> lines, int baseIndent, ComparisonParameters comparisonParameters) {
        for (int ind = 0; ind < lines.size(); ind++) {
            // Numbering starts over at 1 on every call and overwrites any number the lines
            // carried.
            lines.get(ind).setNumber(ind + 1);
            lines.get(ind).setIndent(baseIndent);
        }
        // A new list of the same line objects, so the caller can add to it without touching the
        // input list.
        return new ArrayList<>(lines);
    }

}
