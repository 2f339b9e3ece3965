/*
 * Sets the indent of EDI segment lines from their envelope nesting and changes the lines in place.
 */
package com.garravan.diff.core.printer.edi;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Prints compared EDI segments, indented one level inside each interchange, group and message.
 */
public class EdiCollectionDiffPrinter implements ItemDiffPrinter<List<DiffLine>> {

    /**
     * Openers and closers are counted by level, not paired by tag: any opener raises the depth and
     * any closer lowers it.
     */
    private static final Set<String> OPENING_SEGMENTS = Set.of("UNB", "ISA", "STX", "UNG", "GS", "BAT", "UNH", "ST", "MHD");
    private static final Set<String> CLOSING_SEGMENTS = Set.of("UNZ", "IEA", "END", "UNE", "GE", "EOB", "UNT", "SE", "MTR");

    @Override
    public List<DiffLine> print(List<DiffLine> segments, int baseIndent, ComparisonParameters comparisonParameters) {
        int depth = 0;
        for (DiffLine segment : segments) {
            // The tag is the text before the first character that is neither letter nor digit, so
            // "UNH+1+ORDERS" gives "UNH".
            String tag = segment.getSourceLine().split("[^A-Za-z0-9]", 2)[0];
            if (CLOSING_SEGMENTS.contains(tag)) {
                // A closer is outdented before it is placed, so it lines up with its opener; the
                // floor of zero stops a stray closer from going negative.
                depth = Math.max(0, depth - 1);
            }
            // Example: UNB, UNH, BGM, UNT, UNZ get depths 0, 1, 2, 1, 0 above baseIndent.
            segment.setIndent(baseIndent + depth);
            if (OPENING_SEGMENTS.contains(tag)) {
                depth++;
            }
        }
        return new ArrayList<>(segments);
    }

}
