// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons.fileevaluator;

import com.garravan.commons.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class XpathEvaluator {

    /**
     * Returns the string value of every node the XPath selects in the XML payload, in document
     * order.
     */
    public List<String> getValuesUsingExpressionFromPayload(String xpath, byte[] payload) {
        Document document = XMLUtils.parse(payload);
        List<String> values = new ArrayList<>();
        for (Node node : XMLUtils.selectNodes(document, xpath)) {
            values.add(node.getStringValue());
        }
        return values;
    }
}
