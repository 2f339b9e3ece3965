/*
 * Turns an XML element DTO tree into diff lines. Elements marked CREATED, DELETED or CHANGED, and
 * elements with no child elements, are handed whole to the default printer. Any other element is
 * written as an opening-tag line, then its children printed recursively one indent level deeper,
 * then a closing-tag line. The default printer must be set, through the constructor or the setter,
 * before print is called. The ignoreNamespaces flag affects only the paths put on lines, not the
 * tag text.
 */
package com.garravan.diff.core.printer.xml;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Used for XML elements (nodes) which have children.
 * Prints opening and closing tags and also handles children elements via the same way.
 * Children of an ignored parent are marked as ignored too.
 *
 */
public class XMLChildDiffPrinter extends AbstractXMLDiffPrinter implements ItemDiffPrinter<XmlElementDto> {

    private ItemDiffPrinter<XmlElementDto> xmlDefaultDiffPrinter;
    private boolean ignoreNamespaces = false;

    public XMLChildDiffPrinter() {

    }

    public XMLChildDiffPrinter(ItemDiffPrinter<XmlElementDto> xmlDefaultDiffPrinter) {
        this.xmlDefaultDiffPrinter = xmlDefaultDiffPrinter;
    }

    public void setXmlDefaultDiffPrinter(ItemDiffPrinter<XmlElementDto> xmlDefaultDiffPrinter) {
        this.xmlDefaultDiffPrinter = xmlDefaultDiffPrinter;
    }

    public boolean isIgnoreNamespaces() {
        return ignoreNamespaces;
    }

    public void setIgnoreNamespaces(boolean ignoreNamespaces) {
        this.ignoreNamespaces = ignoreNamespaces;
    }

    @Override
    public List<DiffLine> print(
        XmlElementDto xmlElementDto,
        int baseIndent,
        ComparisonParameters comparisonParameters
    ) {
        List<DiffLine> diffLines = new ArrayList<>();

        Element item = xmlElementDto.getCurrentElement();

        if (!DiffType.CREATED.equals(xmlElementDto.getDiffType()) //if line (and, consequently, all its children) is created, removed or changed
            && !DiffType.DELETED.equals(xmlElementDto.getDiffType()) //we just call the default printer
            && !DiffType.CHANGED.equals(xmlElementDto.getDiffType())
        ) {

            if (item.elements().isEmpty()) { //if it is element without children we print it with help of XMLDefaultDiffPrinter.print
                diffLines.addAll(xmlDefaultDiffPrinter.print(xmlElementDto, baseIndent, comparisonParameters));
            } else { //defining opening and closing tags
                String attributesString = prepareAttributesForPrint(item);

                // The tag is the qualified name, then the namespace declaration unless it renders
                // as xmlns="", then the attributes. For example, an element item with no namespace
                // and attribute id="1" gives <item id="1">.
                String openingTag = String.format(
                    "<%s%s%s>",
                    item.getQualifiedName(),
                    item.getNamespace().asXML().equals("xmlns=\"\"") ? "" : " " + item.getNamespace().asXML(),
                    StringUtils.isBlank(attributesString) ? "" : " " + attributesString
                );
                String closingTag = String.format("</%s>", item.getQualifiedName());

                diffLines.add(createDiffLine(xmlElementDto, openingTag, baseIndent)); //appending opening tag
                // Children come from getChildren, so printing builds any child DTOs not yet
                // created. An IGNORED parent forces IGNORED on each child before it is printed,
                // overwriting whatever type that child had.
                for (XmlElementDto childXmlElementDto : xmlElementDto.getChildren()) { // recursively diff all children
                    if (DiffType.IGNORED.equals(xmlElementDto.getDiffType())) {
                        childXmlElementDto.setDiffType(DiffType.IGNORED);
                    }
                    diffLines.addAll(print(childXmlElementDto, baseIndent + 1, comparisonParameters));
                }
                // The closing line gets the same id, target id, diff type and paths as the opening
                // line.
                diffLines.add(createDiffLine(xmlElementDto, closingTag, baseIndent)); //appending closing tag
            }
        } else {
            diffLines.addAll(xmlDefaultDiffPrinter.print(xmlElementDto, baseIndent, comparisonParameters));
        }
        return diffLines;
    }

    /**
     * Joins each attribute's asXML form with single spaces, in the order element.attributes()
     * lists them; returns an empty string when there are none.
     */
    private String prepareAttributesForPrint(Element element) {
        List<Attribute> attributes = element.attributes();
        if (attributes.isEmpty()) return "";
        StringBuilder result = new StringBuilder(attributes.get(0).asXML());
        for (int ind = 1; ind < attributes.size(); ind++) {
            result.append(" ").append(attributes.get(ind).asXML());
        }
        return result.toString();
    }

    /**
     * Builds one tag line; the openingTag parameter carries closing tags too.
     * XML_ATTRIBUTE_CHANGED and XML_ATTRIBUTE_IGNORED become CHANGED and IGNORED, so a tag whose
     * attributes changed shows as changed; the other XML_ATTRIBUTE_ values pass through unchanged.
     */
    private DiffLine createDiffLine(
        XmlElementDto xmlElementDto,
        String openingTag,
        int baseIndent
    ) {
        Element item = xmlElementDto.getCurrentElement();
        DiffType diffType = xmlElementDto.getDiffType();
        if (DiffType.XML_ATTRIBUTE_CHANGED.equals(diffType)) {
            diffType = DiffType.CHANGED;
        } else if (DiffType.XML_ATTRIBUTE_IGNORED.equals(diffType)) {
            diffType = DiffType.IGNORED;
        }
        // The target id is null when the element has no counterpart; paths go through
        // removeNamespacesFromPath only when ignoreNamespaces is set.
        return DiffLine.create(
            xmlElementDto.getId(),
            xmlElementDto.getTargetXmlElementDto() != null ? xmlElementDto.getTargetXmlElementDto().getId() : null,
            openingTag,
            diffType,
            FileType.XML,
            ignoreNamespaces ? removeNamespacesFromPath(item.getPath()) : item.getPath(),
            ignoreNamespaces ? removeNamespacesFromPath(item.getUniquePath()) : item.getUniquePath(),
            baseIndent,
            xmlElementDto.getAttributes()
        );
    }

}
