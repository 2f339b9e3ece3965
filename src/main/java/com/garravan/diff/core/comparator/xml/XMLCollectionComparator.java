package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.xml.XmlElementDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Compares the same-named siblings of an element. With an identification rule for their path,
 * items are paired by their identifiers wherever they stand. Without one, identical items are
 * paired first in any order and the rest by position. Paired items go to the child comparator,
 * the others to the default comparator as created or deleted.
 */
@Setter
public class XMLCollectionComparator extends AbstractItemComparator<List<XmlElementDto>> {

    private ItemComparator<XmlElementDto> xmlChildComparator;

    private ItemComparator<XmlElementDto> xmlDefaultComparator;

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<XmlElementDto> oldVersion,
        List<XmlElementDto> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        XmlElementDto anyItem = oldVersion != null && !oldVersion.isEmpty() ? oldVersion.get(0)
            : newVersion != null && !newVersion.isEmpty() ? newVersion.get(0) : null;
        if (anyItem == null) {
            return;
        }
        CollectionItemIdentificationRule rule = findRule(
            collectionItemIdentificationRules,
            XMLComparatorUtils.calculatePathWithoutNamespace(anyItem.getCurrentElement())
        );
        BiPredicate<XmlElementDto, XmlElementDto> sameItem = rule != null
            ? (oldItem, newItem) -> {
                String identifier = identifier(oldItem.getCurrentElement(), rule);
                return identifier != null && identifier.equals(identifier(newItem.getCurrentElement(), rule));
            }
            : (oldItem, newItem) -> oldItem.getCurrentElement().asXML().equals(newItem.getCurrentElement().asXML());

        pairItems(oldVersion, newVersion, sameItem, rule == null, (oldItem, newItem) -> {
            if (oldItem != null && newItem != null) {
                xmlChildComparator.compareUsingCollectionItemIdentificationRules(oldItem, newItem, comparisonParameters, collectionItemIdentificationRules);
            } else {
                xmlDefaultComparator.compare(oldItem, newItem);
            }
        });
    }

    /**
     * The item's values at the rule's identifier paths, or null when one of them is missing.
     */
    private static String identifier(Element item, CollectionItemIdentificationRule rule) {
        List<String> values = new ArrayList<>();
        for (String identifierPath : rule.getIdentifierPaths()) {
            String value = valueAt(item, identifierPath);
            if (value == null) {
                return null;
            }
            values.add(value);
        }
        return String.join("\u0000", values);
    }

    private static String valueAt(Element item, String relativePath) {
        Element current = item;
        for (String step : StringUtils.split(relativePath, '/')) {
            if (step.startsWith("@")) {
                return current.attributes().stream()
                    .filter(attribute -> attribute.getName().equals(step.substring(1)))
                    .map(Attribute::getValue)
                    .findFirst()
                    .orElse(null);
            }
            current = current.elements().stream().filter(child -> Objects.equals(child.getName(), step)).findFirst().orElse(null);
            if (current == null) {
                return null;
            }
        }
        return current.getStringValue().trim();
    }

}
