/*
 * Links a flat run of EDI segments to per-segment marking, and is used for both the envelope and
 * each pair of messages.
 */
package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Aligns two sequences of EDI segments like text lines and compares each aligned pair, or lone
 * segment, with the segment comparator.
 */
@RequiredArgsConstructor
public class EdiCollectionComparator extends AbstractItemComparator<List<DiffLine>> {

    /**
     * Receives every aligned pair and every lone segment.
     */
    private final ItemComparator<DiffLine> ediSegmentComparator;

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<DiffLine> oldVersion,
        List<DiffLine> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Parameters and rules are not passed on: each pair goes through compare, so the segment
        // comparator sees only defaults.
        alignLines(oldVersion, newVersion, ediSegmentComparator::compare);
    }

}
