package com.garravan.diff.core.comparator.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.json.JsonElementDto;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares the items of two JSON arrays. With an identification rule for the array, items are
 * paired by their identifiers wherever they stand; without one, equal items are paired first in
 * any order and the rest by position. Each pair, or lone item, goes to the object comparator.
 */
@Setter
public class JsonCollectionComparator extends AbstractItemComparator<List<JsonElementDto>> {

    private ItemComparator<JsonElementDto> jsonObjectComparator;

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<JsonElementDto> oldVersion,
        List<JsonElementDto> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        JsonElementDto anyItem = oldVersion != null && !oldVersion.isEmpty() ? oldVersion.get(0)
            : newVersion != null && !newVersion.isEmpty() ? newVersion.get(0) : null;
        if (anyItem == null) {
            return;
        }
        CollectionItemIdentificationRule rule = findRule(collectionItemIdentificationRules, StringUtils.substringBeforeLast(anyItem.getPath(), "["));
        BiPredicate<JsonElementDto, JsonElementDto> sameItem = rule != null
            ? (oldItem, newItem) -> {
                String identifier = identifier(oldItem.getValue(), rule);
                return identifier != null && identifier.equals(identifier(newItem.getValue(), rule));
            }
            : (oldItem, newItem) -> oldItem.getValue().equals(newItem.getValue());

        pairItems(oldVersion, newVersion, sameItem, rule == null, (oldItem, newItem) ->
            jsonObjectComparator.compareUsingCollectionItemIdentificationRules(oldItem, newItem, comparisonParameters, collectionItemIdentificationRules)
        );
    }

    /**
     * The item's values at the rule's identifier paths, or null when one of them is missing.
     */
    private static String identifier(JsonNode item, CollectionItemIdentificationRule rule) {
        List<String> values = new ArrayList<>();
        for (String identifierPath : rule.getIdentifierPaths()) {
            JsonNode value = item.at("/" + StringUtils.removeStart(identifierPath, "/"));
            if (value.isMissingNode() || value.isNull()) {
                return null;
            }
            values.add(value.isValueNode() ? value.asText() : value.toString());
        }
        return String.join("\u0000", values);
    }

}
