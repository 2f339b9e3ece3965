/*
 * Marks lines of hex blocks through the shared line alignment, with the plain per-line step.
 */
package com.garravan.diff.core.comparator.hex;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

/**
 * Compares binary payloads given as lines of hex-encoded byte blocks, aligned like text
 * lines.
 */
public class BinaryDefaultComparator extends AbstractItemComparator<List<DiffLine>> {

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<DiffLine> oldVersion,
        List<DiffLine> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Alignment works on whole blocks, so one inserted byte shifts every later block, and
        // those blocks then generally no longer match the old side; parameters and rules are not
        // used.
        alignLines(oldVersion, newVersion, AbstractItemComparator::compareLines);
    }

}
