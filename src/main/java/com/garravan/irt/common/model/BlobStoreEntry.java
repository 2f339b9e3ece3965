/*
 * Entity for a stored binary plus its metadata. compress() ZIP-compresses the payload bytes in
 * place and decompress() reverses it, while getDecompressedPayload returns plain bytes without
 * changing state. stringifyPayload and its truncating variant turn the plain bytes into display
 * text, decoding with a charset taken from the entry's own encoding or the one kept in the JSON
 * additional data. That additional data is parsed lazily and cached: edits go through
 * getDeserializedAdditionalData, and serializeAdditionalData() writes them back into the string.
 * The display-only fields are excluded from toString along with the payload.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A stored binary (message payload, report, attachment...). The payload is kept ZIP-compressed
 * when compressed is true.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"payload", "stringifiedPayload", "additionalData", "deserializedAdditionalData"})
public class BlobStoreEntry extends AbstractEntity {

    /**
     * Longest text that strigifyAndTruncatePayload keeps for display.
     */
    private static final int MAX_STRINGIFIED_PAYLOAD_LENGTH = 1_000_000;

    // @JsonIgnore leaves the organization id out of the entry's JSON form.
    @JsonIgnore
    private String organizationId;
    private BlobStoreEntryType entryType;
    private Date creationDate;
    // These are compressed bytes whenever compressed is true, so readers that need plain content
    // go through getDecompressedPayload.
    private byte[] payload;
    // Only compress() sets this: it becomes the length of the stored byte array, or 0 with no
    // payload. decompress() does not touch it, so it still reports the compressed length
    // afterwards.
    private long payloadSize;
    private boolean compressed;
    private String encoding;
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // filled for display only, never stored
    private String stringifiedPayload;
    // Only strigifyAndTruncatePayload assigns this; plain stringifyPayload leaves any earlier
    // value in place.
    private boolean stringifiedPayloadTruncated;
    // No method of this class fills or reads this list.
    private List<RunStepProperty> messageHeaders;

    /**
     * A new entry has its id at once, so a link to it can be set before it is inserted.
     */
    public BlobStoreEntry() {
        setId(UUID.randomUUID().toString());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "BlobStoreEntry");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "BlobStoreEntry");
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The cache works as in Agent: it is filled on first use, reset only by setAdditionalData,
        // and written back only by serializeAdditionalData().
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next read parse the new string instead of returning
        // stale data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Compresses the payload in place (once); payloadSize becomes the stored (compressed) size.
     */
    public void compress() {
        // The flag guard stops a second call from compressing already compressed bytes. A null
        // payload is left alone and the flag stays false.
        if (!compressed && payload != null) {
            payload = ZipUtils.compress(payload);
            compressed = true;
        }
        // This runs even when the guard skipped compression, so after any call payloadSize matches
        // the current array. For example, a payload already compressed to 600 bytes gives 600.
        payloadSize = payload != null ? payload.length : 0;
    }

    /**
     * Decompresses the payload in place; an uncompressed payload is left as it is.
     */
    public void decompress() throws IOException {
        // This is a no-op for an uncompressed or null payload, and payloadSize is not updated.
        if (compressed && payload != null) {
            payload = ZipUtils.decompress(payload);
            compressed = false;
        }
    }

    /**
     * The plain payload, without changing this entry.
     */
    @JsonIgnore
    public byte[] getDecompressedPayload() {
        try {
            // When the payload is not compressed, the entry's own array is returned, so changing
            // the result changes the stored payload. The IOException is wrapped as unchecked so
            // this can serve as a getter.
            return compressed && payload != null ? ZipUtils.decompress(payload) : payload;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Fills stringifiedPayload with the payload text, read in the entry's encoding (UTF-8 when
     * none or an unknown one is set); returns this entry.
     */
    public BlobStoreEntry stringifyPayload() {
        byte[] decompressedPayload = getDecompressedPayload();
        // Unlike decompress(), this leaves payload and compressed unchanged; with no payload the
        // text becomes null.
        stringifiedPayload = decompressedPayload != null ? new String(decompressedPayload, resolveCharset()) : null;
        return this;
    }

    /**
     * Like stringifyPayload, but keeps only the first MAX_STRINGIFIED_PAYLOAD_LENGTH characters
     * and marks the text as truncated when it was longer.
     */
    public void strigifyAndTruncatePayload() {
        stringifyPayload();
        // Length is counted in Java chars. A 1,000,001-char text is cut to 1,000,000 and flagged,
        // while exactly 1,000,000 chars is kept whole and not flagged.
        stringifiedPayloadTruncated = stringifiedPayload != null && stringifiedPayload.length() > MAX_STRINGIFIED_PAYLOAD_LENGTH;
        if (stringifiedPayloadTruncated) {
            stringifiedPayload = stringifiedPayload.substring(0, MAX_STRINGIFIED_PAYLOAD_LENGTH);
        }
    }

    /**
     * Drops the payload bytes, e.g. before the entry is sent to a client.
     */
    public void clearPayload() {
        payload = null;
    }

    /**
     * The entry name with its extension, e.g. "report.xlsx"; the given default extension is used
     * when none is stored, and the id when there is no name.
     */
    public String getNameWithExtension(String defaultExtension) {
        AdditionalData entryAdditionalData = getDeserializedAdditionalData();
        // A blank stored name falls back to the id. For example, name "report" with no stored
        // extension and default "xlsx" gives "report.xlsx".
        String name = StringUtils.defaultIfBlank(entryAdditionalData.getName(), getId());
        String extension = StringUtils.defaultIfBlank(entryAdditionalData.getExtension(), defaultExtension);
        // The suffix check ignores case, so "Report.XLSX" with extension "xlsx" is returned
        // unchanged rather than as "Report.XLSX.xlsx".
        if (StringUtils.isBlank(extension) || StringUtils.endsWithIgnoreCase(name, "." + extension)) {
            return name;
        }
        return name + "." + extension;
    }

    /**
     * The encoding of the payload: the entry's own, else the one determined when the payload was
     * received (kept in the additional data).
     */
    public String getEncoding() {
        // A blank own encoding counts as unset. The additional-data value may itself be null,
        // which resolveCharset turns into UTF-8.
        return StringUtils.isNotBlank(encoding) ? encoding : getDeserializedAdditionalData().getEncoding();
    }

    private Charset resolveCharset() {
        String encoding = getEncoding();
        // isSupported returns false for an unknown but well-formed name, which falls through to
        // UTF-8. A syntactically illegal name makes it throw IllegalCharsetNameException instead.
        if (StringUtils.isNotBlank(encoding) && Charset.isSupported(encoding)) {
            return Charset.forName(encoding);
        }
        return StandardCharsets.UTF_8;
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String name;
        private String extension;
        private FileType fileType;
        private String payloadHash;
        private boolean hasConfidentialData;
        private String encoding;
        // ticket reports
        private String ticketId;
        private boolean finished;
    }
}
