/*
 * Marks each line of two text versions with its diff type by handing both line lists to the shared
 * line alignment.
 */
package com.garravan.diff.core.comparator.text;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

/**
 * Compares two texts line by line: lines are aligned on their longest common subsequence;
 * between aligned lines, the leftover lines are paired by position as CHANGED, and any surplus is
 * DELETED or CREATED.
 */
public class TextDefaultComparator extends AbstractItemComparator<List<DiffLine>> {

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<DiffLine> oldVersion,
        List<DiffLine> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Comparison parameters and identification rules play no part; the alignment gets only the
        // two lists and the inherited comparison of two lines.
        alignLines(oldVersion, newVersion, AbstractItemComparator::compareLines);
    }

}
