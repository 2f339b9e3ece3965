/*
 * Decides which character encoding to use for a message payload. Each organization's rules live as
 * JSON text in a single property. `uploadEncodingDeterminationRules` validates the JSON before
 * storing it, and `determineEncoding` parses it again on every call before falling back to
 * inspecting the bytes. The upload path stores the uploaded text unchanged, so the download
 * returns exactly what was sent.
 */
package com.garravan.irt.service.encodingdetermination;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Tells the character encoding of a message payload. The organization's rules (a JSON list of
 * {messageType, partner, message, encoding}, stored as the property encodingDeterminationRules)
 * come first: the first rule whose given values all equal the message's wins. Without a matching
 * rule the payload itself tells: a byte order mark, the encoding of an XML declaration, UTF-8 when
 * the bytes are valid UTF-8, else ISO-8859-1.
 */
@Service
@RequiredArgsConstructor
public class EncodingDeterminationService {

    /**
     * Package-private so the property name can be referenced outside this class within the
     * package.
     */
    static final String RULES_PROPERTY_NAME = "encodingDeterminationRules";

    /**
     * Unknown fields in a rule are ignored rather than failing the upload, so only the four known
     * keys have any effect.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * This only matches a declaration at the very start of the text (leading whitespace allowed)
     * and captures the quoted encoding name in group 1; for `<?xml version="1.0"
     * encoding="windows-1252"?>` that is windows-1252.
     */
    private static final Pattern XML_DECLARATION_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private final PropertyDao propertyDao;

    public String determineEncoding(FileType messageType, String partner, String message, String organizationId, byte[] payload) {
        // Rules are read and parsed from storage on each call; the first match in list order wins,
        // so more specific rules belong earlier in the list.
        for (EncodingDeterminationRule rule : readRules(organizationId)) {
            if (rule.matches(messageType, partner, message)) {
                return rule.getEncoding();
            }
        }
        return detectEncoding(payload);
    }

    /**
     * Replaces the organization's rules; a payload that is not such a list, or names an unknown
     * encoding, is rejected and the stored rules stay.
     */
    public void uploadEncodingDeterminationRules(byte[] payload, String organizationId) {
        // Invalid JSON throws here, before anything is written.
        List<EncodingDeterminationRule> rules = parseRules(payload);
        for (EncodingDeterminationRule rule : rules) {
            // A rule without an encoding is also refused, since a match would otherwise return
            // nothing usable.
            if (StringUtils.isBlank(rule.getEncoding()) || !Charset.isSupported(rule.getEncoding())) {
                throw new ApplicationException(String.format("Encoding determination rule %s names an unknown encoding", rule));
            }
        }
        // The payload is stored as UTF-8 text exactly as uploaded, not re-serialized from the
        // parsed rules.
        Property property = new Property(organizationId, RULES_PROPERTY_NAME, new String(payload, StandardCharsets.UTF_8));
        // Inserts the first time for an organization and updates on later uploads.
        if (propertyDao.getByOrganizationIdAndName(organizationId, RULES_PROPERTY_NAME, false) == null) {
            propertyDao.insert(property, false);
        } else {
            propertyDao.update(property, false);
        }
    }

    /**
     * The stored rules as they were uploaded; an empty list when there are none.
     */
    public byte[] getEncodingDeterminationRulesPayload(String organizationId) {
        // "[]" is the default value when no property is stored, so an organization without rules
        // gets an empty JSON list.
        return propertyDao.getByOrganizationIdAndName(organizationId, RULES_PROPERTY_NAME, "[]", false).getValue().getBytes(StandardCharsets.UTF_8);
    }

    private List<EncodingDeterminationRule> readRules(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, RULES_PROPERTY_NAME, false);
        // A blank stored value counts as no rules instead of failing as invalid JSON.
        return property == null || StringUtils.isBlank(property.getValue())
            ? List.of()
            : parseRules(property.getValue().getBytes(StandardCharsets.UTF_8));
    }

    private static List<EncodingDeterminationRule> parseRules(byte[] payload) {
        try {
            List<EncodingDeterminationRule> rules = JSON_MAPPER.readValue(payload, new TypeReference<>() { });
            // A JSON `null` literal parses to null and is treated as an empty list.
            return rules != null ? rules : List.of();
        } catch (IOException ex) {
            throw new ApplicationException("Encoding determination rules must be a JSON list of {messageType, partner, message, encoding}: " + ex.getMessage(), ex);
        }
    }

    static String detectEncoding(byte[] payload) {
        // Nothing to inspect, so an empty or null payload is reported as UTF-8.
        if (payload == null || payload.length == 0) {
            return StandardCharsets.UTF_8.name();
        }
        // Byte order marks are checked first and decide even when an XML declaration names
        // something else.
        if (payload.length >= 3 && (payload[0] & 0xFF) == 0xEF && (payload[1] & 0xFF) == 0xBB && (payload[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8.name();
        }
        if (payload.length >= 2 && (payload[0] & 0xFF) == 0xFE && (payload[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE.name();
        }
        if (payload.length >= 2 && (payload[0] & 0xFF) == 0xFF && (payload[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE.name();
        }
        // Only the first 200 bytes are decoded, as ISO-8859-1, which maps each byte to one
        // character and never fails; that keeps an ASCII declaration readable whatever the real
        // encoding is.
        Matcher declaration = XML_DECLARATION_ENCODING.matcher(new String(payload, 0, Math.min(payload.length, 200), StandardCharsets.ISO_8859_1));
        // A declared name Java doesn't know is ignored and detection moves on; a known one is
        // normalized to its canonical name, so "utf8" becomes "UTF-8".
        if (declaration.find() && Charset.isSupported(declaration.group(1))) {
            return Charset.forName(declaration.group(1)).name();
        }
        try {
            // A strict decode of the whole payload: any malformed or unmappable sequence throws,
            // which selects the ISO-8859-1 fallback.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload));
            return StandardCharsets.UTF_8.name();
        } catch (CharacterCodingException ex) {
            return StandardCharsets.ISO_8859_1.name();
        }
    }

    /**
     * A rule applies when each of its given values equals the message's; values left out match
     * any message.
     */
    @Getter
    @Setter
    @ToString
    public static class EncodingDeterminationRule {

        private FileType messageType;
        private String partner;
        private String message;
        private String encoding;

        /**
         * Message type is compared by identity (it is an enum), the partner and message by exact,
         * case-sensitive equality; a rule with no value set matches every message.
         */
        boolean matches(FileType messageType, String partner, String message) {
            return (this.messageType == null || this.messageType == messageType)
                && (this.partner == null || this.partner.equals(partner))
                && (this.message == null || this.message.equals(message));
        }
    }
}
