// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Recognises payload types and reads values out of payloads.
 */
@Slf4j
public final class DocumentHelper {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private DocumentHelper() {
    }

    /**
     * XML and JSON are recognised by parsing, EDI by its interchange header, and any other UTF-8
     * text without control characters is TEXT. Everything else, null included, is BINARY.
     */
    public static FileType identifyFileType(byte[] payload) {
        if (payload == null) {
            return FileType.BINARY;
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payload)).toString();
        } catch (CharacterCodingException ex) {
            return FileType.BINARY;
        }
        String trimmed = StringUtils.removeStart(text, "\uFEFF").strip();
        if (trimmed.startsWith("<") && XMLUtils.isValidXmlDocument(trimmed.getBytes(StandardCharsets.UTF_8))) {
            return FileType.XML;
        }
        if ((trimmed.startsWith("{") || trimmed.startsWith("[")) && readJson(trimmed) != null) {
            return FileType.JSON;
        }
        if (trimmed.startsWith("UNA") || trimmed.startsWith("UNB")) {
            return FileType.EDIFACT;
        }
        if (trimmed.startsWith("ISA")) {
            return FileType.X12;
        }
        if (trimmed.startsWith("STX=")) {
            return FileType.TRADACOMS;
        }
        return trimmed.chars().anyMatch(c -> Character.isISOControl(c) && !Character.isWhitespace(c)) ? FileType.BINARY : FileType.TEXT;
    }

    public static String getExtensionByFileType(FileType fileType) {
        switch (fileType) {
            case XML:
                return "xml";
            case JSON:
                return "json";
            case EDIFACT:
            case X12:
            case TRADACOMS:
                return "edi";
            case TEXT:
                return "txt";
            default:
                return "bin";
        }
    }

    /**
     * A document can always be compared as binary, as text unless it is binary, and otherwise only
     * as its own type.
     */
    public static boolean areCompatibleForComparing(FileType documentType, FileType comparisonType) {
        return documentType == comparisonType
            || comparisonType == FileType.BINARY
            || (comparisonType == FileType.TEXT && documentType != FileType.BINARY);
    }

    public static String extractMessageValueFromPayload(FileType fileType, String expression, byte[] payload) {
        return extractValue(fileType, expression, payload);
    }

    public static String extractPartnerValueFromPayload(FileType fileType, String expression, byte[] payload) {
        return extractValue(fileType, expression, payload);
    }

    /**
     * XML takes an XPath, JSON a JSON pointer ("/a/b") or dotted path ("a.b"), and other types a
     * regular expression whose first group (or whole match) is the value. Returns null when the
     * expression is blank, selects nothing or does not fit the payload.
     */
    private static String extractValue(FileType fileType, String expression, byte[] payload) {
        if (StringUtils.isBlank(expression) || payload == null) {
            return null;
        }
        try {
            String text = new String(payload, StandardCharsets.UTF_8);
            if (fileType == FileType.XML) {
                Document document = XMLUtils.parse(text);
                Node node = XMLUtils.selectNodes(document, expression).stream().findFirst().orElse(null);
                return node != null ? node.getStringValue() : null;
            }
            if (fileType == FileType.JSON) {
                String pointer = expression.startsWith("/") ? expression : "/" + StringUtils.removeStart(expression, "$.").replace('.', '/');
                JsonNode node = readJson(text).at(pointer);
                return node.isMissingNode() || node.isNull() ? null : node.isValueNode() ? node.asText() : node.toString();
            }
            Matcher matcher = Pattern.compile(expression).matcher(text);
            if (!matcher.find()) {
                return null;
            }
            return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
        } catch (RuntimeException ex) {
            log.warn("Couldn't extract value with expression '{}' from {} payload: {}", expression, fileType, ex.getMessage());
            return null;
        }
    }

    private static JsonNode readJson(String text) {
        try {
            return OBJECT_MAPPER.readTree(text);
        } catch (Exception ex) {
            return null;
        }
    }
}
