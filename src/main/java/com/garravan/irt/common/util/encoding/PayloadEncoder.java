package com.garravan.irt.common.util.encoding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.dto.xml.XmlAttributeDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Masks the values of confidential payloads while keeping their structure: every text value is
 * replaced by a token derived from a hash of the value keyed with the installation's secret (see
 * GarravanCipher). Equal values give equal tokens, so encoded
 * payloads can still be compared with each other; the original value cannot be read back.
 */
public final class PayloadEncoder {

    private static final String TOKEN_PREFIX = "ENC_";
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Text between two tags, e.g. "<a>value</a>".
     */
    private static final Pattern XML_TEXT_PATTERN = Pattern.compile(">([^<>]+)<");
    /**
     * Attribute values, e.g. name="value"; namespace declarations are kept.
     */
    private static final Pattern XML_ATTRIBUTE_PATTERN = Pattern.compile("(\\s(?!xmlns)[\\w.:-]+\\s*=\\s*)([\"'])(.*?)\\2");
    /**
     * A JSON value after a key ("key": value) or standing alone in an array line.
     */
    private static final Pattern JSON_VALUE_PATTERN = Pattern.compile("(^\\s*|:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d[\\d.eE+-]*|true|false)(\\s*,?\\s*$)");
    private static final Pattern DIFFERENT_VALUES_PATTERN = Pattern.compile("^(Property .* has different values: ')(.*)(' \\(expected\\) and ')(.*)(' \\(actual\\)\\.)$", Pattern.DOTALL);

    private PayloadEncoder() {
    }

    /**
     * The token for one value; null stays null and blank values stay as they are.
     */
    public static String encodeValue(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return TOKEN_PREFIX + GarravanCipher.create().hash(value).substring(0, 12);
    }

    /**
     * Encodes the text content and attribute values of an XML document (namespace declarations
     * excepted). Invalid XML is rejected.
     */
    public static byte[] encodeXml(byte[] payload) {
        if (payload == null) {
            return null;
        }
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
            encodeXmlNode(document.getDocumentElement());

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(outputStream));
            return outputStream.toByteArray();
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't encode XML payload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Encodes the string, number and boolean values of a JSON document; keys and structure stay.
     * Invalid JSON is rejected.
     */
    public static byte[] encodeJson(byte[] payload) {
        if (payload == null) {
            return null;
        }
        try {
            JsonNode root = JSON_MAPPER.readTree(payload);
            return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(encodeJsonNode(root));
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't encode JSON payload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Encodes the values in the lines (and XML attributes) of both versions of a diff report.
     */
    public static void encodeDiffReport(DiffReport diffReport) {
        if (diffReport == null) {
            return;
        }
        encodeDiffLines(diffReport.getOldVersion());
        encodeDiffLines(diffReport.getNewVersion());
    }

    /**
     * Encodes the two values of each "different values" entry; entries that only name a property
     * carry no value and stay as they are.
     */
    public static void encodeDynamicConfigurationDifferences(List<String> differences) {
        if (differences == null) {
            return;
        }
        differences.replaceAll(difference -> {
            Matcher matcher = DIFFERENT_VALUES_PATTERN.matcher(difference);
            if (!matcher.matches()) {
                return difference;
            }
            return matcher.group(1) + encodeValue(matcher.group(2)) + matcher.group(3) + encodeValue(matcher.group(4)) + matcher.group(5);
        });
    }

    private static void encodeXmlNode(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            node.setNodeValue(encodeValue(node.getNodeValue()));
            return;
        }
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                    attribute.setValue(encodeValue(attribute.getValue()));
                }
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            encodeXmlNode(children.item(i));
        }
    }

    private static JsonNode encodeJsonNode(JsonNode node) {
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                field.setValue(encodeJsonNode(field.getValue()));
            }
            return objectNode;
        }
        if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;
            for (int i = 0; i < arrayNode.size(); i++) {
                arrayNode.set(i, encodeJsonNode(arrayNode.get(i)));
            }
            return arrayNode;
        }
        if (node.isValueNode() && !node.isNull()) {
            return TextNode.valueOf(encodeValue(node.asText()));
        }
        return node;
    }

    private static void encodeDiffLines(List<DiffLine> diffLines) {
        if (diffLines == null) {
            return;
        }
        for (DiffLine diffLine : diffLines) {
            diffLine.setSourceLine(encodeSourceLine(diffLine.getSourceLine()));
            if (diffLine.getXmlAttributeDtos() != null) {
                for (XmlAttributeDto xmlAttributeDto : diffLine.getXmlAttributeDtos()) {
                    xmlAttributeDto.setValue(encodeValue(xmlAttributeDto.getValue()));
                }
            }
        }
    }

    /**
     * Encodes one line of a structured document: XML text and attribute values, or a JSON value.
     * Lines of other formats are encoded as a whole.
     */
    private static String encodeSourceLine(String sourceLine) {
        if (StringUtils.isBlank(sourceLine)) {
            return sourceLine;
        }
        String trimmedLine = sourceLine.trim();
        if (trimmedLine.startsWith("<")) {
            String encodedLine = replaceGroup(XML_ATTRIBUTE_PATTERN, sourceLine, 3);
            return replaceGroup(XML_TEXT_PATTERN, encodedLine, 1);
        }
        if (trimmedLine.startsWith("{") || trimmedLine.startsWith("}") || trimmedLine.startsWith("[") || trimmedLine.startsWith("]")) {
            return sourceLine;
        }
        Matcher jsonMatcher = JSON_VALUE_PATTERN.matcher(sourceLine);
        if (jsonMatcher.find()) {
            String value = StringUtils.unwrap(jsonMatcher.group(2), '"');
            return sourceLine.substring(0, jsonMatcher.start(2)) + "\"" + encodeValue(value) + "\"" + sourceLine.substring(jsonMatcher.end(2));
        }
        // a JSON key opening an object or array carries no value of its own
        return trimmedLine.startsWith("\"") ? sourceLine : encodeValue(sourceLine);
    }

    private static String replaceGroup(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            result.append(text, lastEnd, matcher.start(group)).append(encodeValue(matcher.group(group)));
            lastEnd = matcher.end(group);
        }
        return result.append(text.substring(lastEnd)).toString();
    }
}
