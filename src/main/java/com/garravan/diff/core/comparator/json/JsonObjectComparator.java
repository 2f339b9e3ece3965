/*
 * Marks diff types on a pair of JSON value trees and links each old value to its new counterpart
 * through the target field. Object members are paired by key and compared by recursion into this
 * same method, arrays are handed to the injected collection comparator, and scalars are compared
 * directly.
 */
package com.garravan.diff.core.comparator.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.json.JsonElementDto;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

/**
 * Compares two JSON values: objects member by member by name, arrays through the collection
 * comparator, anything else by value. Values of different kinds are CHANGED.
 */
@Setter
public class JsonObjectComparator extends AbstractItemComparator<JsonElementDto> {

    /**
     * Must be set before an array pair is compared, since arrays are handed straight to it.
     */
    private ItemComparator<List<JsonElementDto>> jsonCollectionComparator;

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        JsonElementDto oldVersion,
        JsonElementDto newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // A value only in the new version becomes CREATED with no target; when both are null
        // nothing is marked.
        if (oldVersion == null) {
            if (newVersion != null) {
                newVersion.setTargetJsonElementDto(null);
                newVersion.setDiffType(DiffType.CREATED);
            }
            return;
        }
        // The old side is linked before the null check, so a DELETED value ends up with a null
        // target.
        oldVersion.setTargetJsonElementDto(newVersion);
        if (newVersion == null) {
            oldVersion.setDiffType(DiffType.DELETED);
            return;
        }
        // Both sides point at each other only when both exist.
        newVersion.setTargetJsonElementDto(oldVersion);

        JsonNode oldValue = oldVersion.getValue();
        JsonNode newValue = newVersion.getValue();
        // Two objects never get a diff type of their own here, even when members differ; only
        // their members are marked, which lets the printers expand them.
        if (oldValue.isObject() && newValue.isObject()) {
            Map<String, JsonElementDto> newMembers = new LinkedHashMap<>();
            // Object members have distinct keys, so the map holds every new member.
            newVersion.getChildren().forEach(member -> newMembers.put(member.getName(), member));
            for (JsonElementDto oldMember : oldVersion.getChildren()) {
                // remove takes a matched new member out of the map, and an unmatched old key
                // passes null, which marks it DELETED. Example: old {a,b}, new {b,c} gives a
                // DELETED, b compared, and c left in the map.
                compareUsingCollectionItemIdentificationRules(oldMember, newMembers.remove(oldMember.getName()), comparisonParameters, collectionItemIdentificationRules);
            }
            // Only keys absent from the old object remain, in new-document order, and each becomes
            // CREATED.
            for (JsonElementDto newMember : newMembers.values()) {
                compareUsingCollectionItemIdentificationRules(null, newMember, comparisonParameters, collectionItemIdentificationRules);
            }
        } else if (oldValue.isArray() && newValue.isArray()) {
            jsonCollectionComparator.compareUsingCollectionItemIdentificationRules(oldVersion.getChildren(), newVersion.getChildren(), comparisonParameters, collectionItemIdentificationRules);
        } else if (!oldValue.equals(newValue)) {
            // Scalars compare with JsonNode.equals, so the string "1" and the number 1 differ; an
            // object against an array also lands here and both become CHANGED.
            oldVersion.setDiffType(DiffType.CHANGED);
            newVersion.setDiffType(DiffType.CHANGED);
        }
    }

}
