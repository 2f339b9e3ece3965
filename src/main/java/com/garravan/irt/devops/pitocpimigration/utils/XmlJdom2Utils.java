/*
 * Static JDOM2 helpers for the migration code. Byte arrays are parsed into Documents, and XPath
 * expressions are compiled on every call with the namespaces passed in, so the prefixes used in an
 * expression resolve. Results are filtered to elements only. The "OrThrow" variants turn an absent
 * element or attribute into an IllegalStateException naming what was sought. Output always uses
 * the raw format, so whitespace and layout are written as they were parsed.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

/**
 * JDOM2 helpers: parsing, XPath look-ups (on a document or an element, with the namespaces that the
 * expression's prefixes name) and serialization that keeps the content as it is.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class XmlJdom2Utils {

    public static Document getDocument(byte[] xml) throws JDOMException, IOException {
        // Parses with SAXBuilder's default settings. Malformed XML raises JDOMException, and a
        // read failure raises IOException.
        return new SAXBuilder().build(new ByteArrayInputStream(xml));
    }

    /**
     * The elements the expression selects from the context (a document or an element).
     */
    public static List<Element> getElementsByXPath(Object context, String xPath, Namespace... namespaces) {
        // The element filter drops results that are not elements, so an expression selecting
        // attributes or text gives an empty list. No variables are bound.
        return XPathFactory.instance().compile(xPath, Filters.element(), null, namespaces).evaluate(context);
    }

    /**
     * The first element the expression selects, empty when there is none.
     */
    public static Optional<Element> getSingleElementByXPath(Object context, String xPath, Namespace... namespaces) {
        // evaluateFirst yields null when nothing matches, and that null becomes an empty Optional.
        return Optional.ofNullable(XPathFactory.instance().compile(xPath, Filters.element(), null, namespaces).evaluateFirst(context));
    }

    public static Element getSingleElementByXPathOrThrowExceptionIfNotFound(Object context, String xPath, Namespace... namespaces) {
        return getSingleElementByXPath(context, xPath, namespaces)
            .orElseThrow(() -> new IllegalStateException(String.format("Element wasn't found by xpath %s", xPath)));
    }

    public static Optional<Attribute> getAttribute(Element element, String attributeName) {
        // JDOM's getAttribute(String) looks only for an attribute in no namespace, so a prefixed
        // attribute is not found by this lookup.
        return Optional.ofNullable(element.getAttribute(attributeName));
    }

    public static String getAttributeValueOrThrowExceptionIfNotFound(Element element, String attributeName) {
        return getAttribute(element, attributeName)
            .orElseThrow(() -> new IllegalStateException(String.format("Attribute %s wasn't found on element %s", attributeName, element.getQualifiedName())))
            .getValue();
    }

    /**
     * Moves the element and its descendants that are in the old namespace to the new one.
     */
    public static void updateRootNsPrefixRecursively(Element element, Namespace oldNamespace, Namespace newNamespace) {
        // Only element namespaces change; attributes keep theirs. Children are visited even when
        // their parent did not match, so nested elements in the old namespace are moved too.
        if (oldNamespace.equals(element.getNamespace())) {
            element.setNamespace(newNamespace);
        }
        for (Element child : element.getChildren()) {
            updateRootNsPrefixRecursively(child, oldNamespace, newNamespace);
        }
    }

    public static String xmlDocumentToString(Document document) {
        // The raw format adds no indentation or line breaks.
        return new XMLOutputter(Format.getRawFormat()).outputString(document);
    }

    public static byte[] xmlDocumentToByteArray(Document document) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // With the raw format the output is encoded as UTF-8, JDOM's default.
        new XMLOutputter(Format.getRawFormat()).output(document, outputStream);
        return outputStream.toByteArray();
    }

    public static byte[] xmlElementToByteArray(Element element) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        new XMLOutputter(Format.getRawFormat()).output(element, outputStream);
        return outputStream.toByteArray();
    }

    public static byte[] xmlElementToByteArraySuppressingIOException(Element element) {
        try {
            return xmlElementToByteArray(element);
        } catch (IOException ex) {
            // The checked IOException is rethrown unchecked, so this variant can be called where
            // no checked exception may be thrown, such as inside a lambda.
            throw new UncheckedIOException(ex);
        }
    }
}
