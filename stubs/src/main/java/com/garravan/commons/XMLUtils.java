// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * dom4j helpers. Parsing never resolves external entities; XPath needs jaxen on the class path.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    public static Document parse(byte[] xml) {
        try {
            return SAXReader.createDefault().read(new ByteArrayInputStream(xml));
        } catch (DocumentException ex) {
            throw new IllegalArgumentException("Payload is not a well-formed XML document: " + ex.getMessage(), ex);
        }
    }

    public static Document parse(String xml) {
        try {
            return SAXReader.createDefault().read(new StringReader(StringUtils.removeStart(xml, "\uFEFF")));
        } catch (DocumentException ex) {
            throw new IllegalArgumentException("Payload is not a well-formed XML document: " + ex.getMessage(), ex);
        }
    }

    public static boolean isValidXmlDocument(byte[] xml) {
        try {
            parse(xml);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Evaluates the XPath on the document. Prefixes declared on the root element can be used in
     * the expression.
     */
    @SuppressWarnings("unchecked")
    public static List<Node> selectNodes(Document document, String xpathExpression) {
        XPath xpath = document.createXPath(xpathExpression);
        Map<String, String> namespaceUris = new HashMap<>();
        for (Namespace namespace : document.getRootElement().declaredNamespaces()) {
            if (StringUtils.isNotEmpty(namespace.getPrefix())) {
                namespaceUris.put(namespace.getPrefix(), namespace.getURI());
            }
        }
        xpath.setNamespaceURIs(namespaceUris);
        return xpath.selectNodes(document);
    }

    /**
     * Re-indents the XML with two spaces a level and no declaration. With trimText, whitespace
     * around text is dropped.
     */
    public static String prettyPrintXML(String xml, boolean trimText) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setIndent("  ");
        format.setTrimText(trimText);
        format.setSuppressDeclaration(true);
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(parse(xml));
            writer.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toString();
    }
}
