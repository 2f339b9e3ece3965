/*
 * Pretty-prints the element's XML, splits the output into lines and drops blank ones. Each
 * remaining line becomes one diff line carrying the element's own id, target id, paths and
 * attribute list, so nested lines keep the outer element's path, not their own. The indent is
 * derived from the pretty-printer's leading spaces. Any failure is logged together with the
 * element's lines and then rethrown.
 */
package com.garravan.diff.core.printer.xml;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints an XML element with its whole subtree as pretty-printed lines sharing the element's diff type.
 *
 */
public class XMLDefaultDiffPrinter extends AbstractXMLDiffPrinter implements ItemDiffPrinter<XmlElementDto> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLDefaultDiffPrinter.class);

    private boolean ignoreNamespaces = false;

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

        // Whitespace trimming follows ComparisonParameters. Splitting on \n or \r alone turns each
        // CRLF into an extra empty string, which the blank filter below removes.
        List<String> xmlLines = new ArrayList<>(Arrays.asList(
            XMLUtils.prettyPrintXML(item.asXML(), comparisonParameters.isTrimWhitespacesInXml())
            .split("[\n\r]")
        ));
        CollectionUtils.filter(xmlLines, xmlLine -> StringUtils.isNotBlank((CharSequence) xmlLine));
        // The joined text is used only in the error log.
        StringBuilder sb = new StringBuilder();
        for (String line : xmlLines) {
            sb.append(line);
            sb.append("\n");
        }

        try {
            for (String line : xmlLines) {

                int localIndent;
                // The local indent is the position of the first <, or, for a text-only line, the
                // count of leading spaces. The blank filter guarantees a non-space character, so
                // the loop cannot run past the end.
                if (line.contains("<")) {
                    localIndent = line.indexOf("<"); //find ident of line
                } else {
                    //for text nodes we have line starts from text node without "<"
                    int ind = 0;
                    while (line.charAt(ind) == ' ') {
                        ind++;
                    }
                    localIndent = ind;
                }
                // Every two leading characters count as one level: the line "    <b>x</b>" under
                // baseIndent 3 has localIndent 4 and gets indent 5 with the text <b>x</b>.
                int indent = baseIndent + localIndent / 2;

                String sourceLine = line.substring(localIndent); //removing line from indendation
                if (StringUtils.isNotBlank(sourceLine)) {
                    diffLines.add(DiffLine.create(
                        xmlElementDto.getId(),
                        xmlElementDto.getTargetXmlElementDto() != null ? xmlElementDto.getTargetXmlElementDto().getId() : null,
                        sourceLine.replaceAll("[\n\r]", ""),
                        xmlElementDto.getDiffType(),
                        FileType.XML,
                        ignoreNamespaces ? removeNamespacesFromPath(item.getPath()) : item.getPath(),
                        ignoreNamespaces ? removeNamespacesFromPath(item.getUniquePath()) : item.getUniquePath(),
                        indent,
                        xmlElementDto.getAttributes()
                    ));
                }
            }
            return diffLines;
        } catch (Throwable ex) {
            LOGGER.error("Exception was thrown while preparing diff results for element " + item.getPath() + ". Element's lines:\n " + sb.toString(), ex);
            throw new RuntimeException(ex);
        }
    }

}
