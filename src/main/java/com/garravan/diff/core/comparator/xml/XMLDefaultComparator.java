/*
 * Sets the diff type of one pair of XML elements from their presence and their text content. It
 * leaves target links alone and does not descend into children, and whether surrounding whitespace
 * counts depends on the comparison parameters.
 */
package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares two elements as wholes, by their text: an element missing on one side is CREATED or
 * DELETED, differing text makes both CHANGED. Attributes are left to the caller.
 */
public class XMLDefaultComparator extends AbstractItemComparator<XmlElementDto> {

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        XmlElementDto oldVersion,
        XmlElementDto newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Both sides null is a no-op.
        if (oldVersion == null) {
            if (newVersion != null) {
                newVersion.setDiffType(DiffType.CREATED);
            }
        } else if (newVersion == null) {
            oldVersion.setDiffType(DiffType.DELETED);
        } else if (!StringUtils.equals(text(oldVersion, comparisonParameters), text(newVersion, comparisonParameters))) {
            // getStringValue joins the text of all descendants, so <a><b>x</b>y</a> and <a>xy</a>
            // compare equal and stay unmarked.
            oldVersion.setDiffType(DiffType.CHANGED);
            newVersion.setDiffType(DiffType.CHANGED);
        }
    }

    private String text(XmlElementDto xmlElementDto, ComparisonParameters comparisonParameters) {
        String text = xmlElementDto.getCurrentElement().getStringValue();
        // Only leading and trailing whitespace is dropped: " ab " equals "ab", but "a b" still
        // differs from "ab".
        return comparisonParameters.isTrimWhitespacesInXml() ? StringUtils.trim(text) : text;
    }

}
