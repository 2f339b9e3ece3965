/*
 * Marks one pair of EDI segments, or a lone segment, through the shared compareLines step.
 */
package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

/**
 * Compares two EDI segments, one line each, by their text.
 */
public class EdiSegmentComparator extends AbstractItemComparator<DiffLine> {

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        DiffLine oldVersion,
        DiffLine newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Parameters and rules play no part: equal text gives NONE, any difference CHANGED, and a
        // missing side CREATED or DELETED.
        compareLines(oldVersion, newVersion);
    }

}
