/*
 * One contract for every comparator, so comparators can hand items to each other, as the
 * collection comparators do with their item comparators.
 */
package com.garravan.diff.core.comparator;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;

import java.util.List;

/**
 * Compares two versions of an item and records the result on them (their diff types and links to
 * each other). Either version may be null, meaning the item exists on one side only.
 */
public interface ItemComparator<T> {

    /**
     * Compares with default parameters and no identification rules.
     */
    void compare(T oldVersion, T newVersion);

    /**
     * Rules drive identifier-based pairing of collection items; the line-based comparators here
     * ignore both parameters and rules.
     */
    void compareUsingCollectionItemIdentificationRules(
        T oldVersion,
        T newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    );

}
