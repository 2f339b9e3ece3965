/*
 * Numbers and indents hex block lines in place, all at the same depth.
 */
package com.garravan.diff.core.printer.hex;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints the compared hex block lines of a binary payload, numbering the blocks from 1.
 */
public class BinaryDefaultDiffPrinter implements ItemDiffPrinter<List<DiffLine>> {

    @Override
    public List<DiffLine> print(List<DiffLine> blocks, int baseIndent, ComparisonParameters comparisonParameters) {
        for (int ind = 0; ind < blocks.size(); ind++) {
            // Numbers are list positions, so they start over at 1 on every call and overwrite any
            // number the lines carried.
            blocks.get(ind).setNumber(ind + 1);
            blocks.get(ind).setIndent(baseIndent);
        }
        // A new list of the same line objects, so the caller can add to it without touching the
        // input list.
        return new ArrayList<>(blocks);
    }

}
