/*
 * Recursively diffs two versions of an XML element tree held in XmlElementDto wrappers, recording
 * results as diff types on the wrappers and their attribute lists. Each call first links the two
 * wrappers to each other. It hands a missing side or a pair of leaf elements to the default
 * comparator, and compares attributes through XMLComparatorUtils. Children are then grouped by
 * namespace-resolved path: paths with at most one element per side recurse back into this class,
 * repeated paths go to the collection comparator, and children whose path exists only in the new
 * version are compared against null.
 */
package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of {@link ItemComparator} for comparison of arbitrary xml elements.
 */
public class XMLChildComparator extends AbstractItemComparator<XmlElementDto> implements ItemComparator<XmlElementDto> {

    /**
     * Gets every old-version child path that occurs more than once on either side; like the
     * default comparator, it must be set through the constructor or a setter before comparing.
     */
    private ItemComparator<List<XmlElementDto>> xmlCollectionComparator;

    private ItemComparator<XmlElementDto> xmlDefaultComparator;

    public XMLChildComparator() {
    }

    public XMLChildComparator(ItemComparator<List<XmlElementDto>> xmlCollectionComparator, ItemComparator<XmlElementDto> xmlDefaultComparator) {
        this.xmlCollectionComparator = xmlCollectionComparator;
        this.xmlDefaultComparator = xmlDefaultComparator;
    }

    public void setXmlCollectionComparator(ItemComparator<List<XmlElementDto>> xmlCollectionComparator) {
        this.xmlCollectionComparator = xmlCollectionComparator;
    }

    public void setXmlDefaultComparator(ItemComparator<XmlElementDto> xmlDefaultComparator) {
        this.xmlDefaultComparator = xmlDefaultComparator;
    }

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        XmlElementDto oldVersion,
        XmlElementDto newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Each side is pointed at its counterpart, or at null when it is missing, before the early
        // returns, so added, deleted and leaf elements are linked as well.
        if (oldVersion != null) {
            oldVersion.setTargetXmlElementDto(newVersion);
        }
        if (newVersion != null) {
            newVersion.setTargetXmlElementDto(oldVersion);
        }
        if (oldVersion == null) {
            xmlDefaultComparator.compare(null, newVersion);
            return;
        } else if (newVersion == null) {
            xmlDefaultComparator.compare(oldVersion, null);
            return;
        } else if (
            CollectionUtils.isEmpty(oldVersion.getCurrentElement().elements()) &&
            CollectionUtils.isEmpty(newVersion.getCurrentElement().elements())
        ) {
            xmlDefaultComparator.compare(oldVersion, newVersion);
            // Both elements are leaves here. With per-attribute comparison off, attribute
            // differences are checked only when the default comparator found no difference, and
            // then turn both elements' diff type into CHANGED, or IGNORED when the ignore flag is
            // set.
            if (comparisonParameters.isCompareXmlAttributes()) {
                XMLComparatorUtils.compareAttributesWithAllDiffTypes(oldVersion, newVersion, comparisonParameters);
            } else if (oldVersion.getDiffType().equals(DiffType.NONE) && newVersion.getDiffType().equals(DiffType.NONE)) {
                XMLComparatorUtils.compareAttributes(oldVersion, newVersion, comparisonParameters, DiffType.CHANGED, DiffType.IGNORED);
            }
            return;
        }

        if (comparisonParameters.isCompareXmlAttributes()) {
            XMLComparatorUtils.compareAttributesWithAllDiffTypes(oldVersion, newVersion, comparisonParameters);
        } else {
            XMLComparatorUtils.compareAttributes(
                oldVersion,
                newVersion,
                comparisonParameters,
                DiffType.XML_ATTRIBUTE_CHANGED,
                DiffType.XML_ATTRIBUTE_IGNORED
            );
        }

        // Example: old children a, b, b and new children a, b, c give a recursive call for the
        // single pair a, a collection call with [b, b] against [b], and c left over for the loop
        // below.
        Map<String, List<XmlElementDto>> oldVersionChildsMap = parseXMLChildren(oldVersion);
        Map<String, List<XmlElementDto>> newVersionChildsMap = parseXMLChildren(newVersion);

        for (String childPath : oldVersionChildsMap.keySet()) {
            // parseXMLChildren creates a key only when it adds an element, so get(0) always has an
            // item; a path that is single in the old version but repeated in the new one still
            // goes to the collection comparator.
            if (oldVersionChildsMap.get(childPath).size() <= 1 && (!newVersionChildsMap.containsKey(childPath) || newVersionChildsMap.get(childPath).size() <= 1)) {
                compareUsingCollectionItemIdentificationRules(
                    oldVersionChildsMap.get(childPath).get(0),
                    newVersionChildsMap.containsKey(childPath) ? newVersionChildsMap.get(childPath).get(0) : null,
                    comparisonParameters,
                    collectionItemIdentificationRules
                );
            } else {
                xmlCollectionComparator.compareUsingCollectionItemIdentificationRules(
                    oldVersionChildsMap.get(childPath),
                    newVersionChildsMap.containsKey(childPath) ? newVersionChildsMap.get(childPath) : null,
                    comparisonParameters,
                    collectionItemIdentificationRules
                );
            }
            // Removing each handled path leaves in the new map only paths that never occur among
            // the old children.
            newVersionChildsMap.remove(childPath);
        }

        // Each leftover child counts as added and is compared against null one by one.
        if (!newVersionChildsMap.isEmpty()) {
            for (Map.Entry<String, List<XmlElementDto>> elementsEntry : newVersionChildsMap.entrySet()) {
                for (XmlElementDto element : elementsEntry.getValue()) {
                    xmlDefaultComparator.compare(null, element);
                }
            }
        }
    }

    /**
     * LinkedHashMap keeps the order in which each path first appears, so the loop above follows
     * document order; null input gives an empty map.
     */
    protected Map<String, List<XmlElementDto>> parseXMLChildren(XmlElementDto xmlElementDto) {
        Map<String, List<XmlElementDto>> result = new LinkedHashMap<>();
        if (xmlElementDto != null) {
            // Prefixes become the URIs declared on each document's root, so equal URIs give equal
            // keys even when the two versions use different prefixes.
            Map<String, String> namespacePrefixToValue = XMLComparatorUtils.buildNamespacePrefixToValueMap(xmlElementDto.getCurrentElement().getDocument());
            for (XmlElementDto childXmlElementDto : xmlElementDto.getChildren()) {
                String childElementPath = XMLComparatorUtils.calculatePathReplacingPrefixesWithNamespaceValues(childXmlElementDto.getCurrentElement(), namespacePrefixToValue);

                if (!result.containsKey(childElementPath)) {
                    result.put(childElementPath, new ArrayList<>());
                }
                result.get(childElementPath).add(childXmlElementDto);
            }
        }
        return result;
    }
}
