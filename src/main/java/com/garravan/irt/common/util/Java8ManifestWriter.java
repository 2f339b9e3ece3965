/*
 * Serializes a Manifest into the caller's stream. write builds the whole text in memory: first the
 * main section, then one block per named entry. It then emits it with a single write and a flush.
 * Every line passes through writeLine, which does the byte-count folding. writeMainAttributes puts
 * Manifest-Version first and skips it in its loop, so it never appears twice. Attribute and entry
 * order follows the iteration order of the manifest's own maps.
 */
package com.garravan.irt.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Writes a manifest byte for byte as Java 8 did: CRLF line ends, Manifest-Version first, lines of
 * at most 72 bytes with CRLF, broken by UTF-8 byte count even inside a multi-byte character
 * (newer JDKs break only between characters). The stream is left open, so it can be a zip entry.
 */
public final class Java8ManifestWriter {

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CONTINUATION = {'\r', '\n', ' '};

    private Java8ManifestWriter() {
    }

    public static void write(Manifest manifest, OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeMainAttributes(manifest.getMainAttributes(), buffer);
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            writeLine("Name: " + entry.getKey(), buffer);
            writeAttributes(entry.getValue(), buffer);
            // An empty line closes each named section.
            buffer.write(CRLF);
        }
        out.write(buffer.toByteArray());
        out.flush();
    }

    private static void writeMainAttributes(Attributes attributes, ByteArrayOutputStream buffer) throws IOException {
        // Without a Manifest-Version no version line is written, and the other main attributes
        // lead.
        String version = attributes.getValue(Attributes.Name.MANIFEST_VERSION);
        if (version != null) {
            writeLine(Attributes.Name.MANIFEST_VERSION + ": " + version, buffer);
        }
        for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
            if (!Attributes.Name.MANIFEST_VERSION.equals(attribute.getKey())) {
                writeLine(attribute.getKey() + ": " + attribute.getValue(), buffer);
            }
        }
        // This empty line ends the main section and is written even when the manifest has no
        // entries.
        buffer.write(CRLF);
    }

    private static void writeAttributes(Attributes attributes, ByteArrayOutputStream buffer) throws IOException {
        for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
            writeLine(attribute.getKey() + ": " + attribute.getValue(), buffer);
        }
    }

    /**
     * A line of up to 72 bytes stays whole. Longer ones keep 70 bytes on the first line and 69
     * after the space of each continuation line; the last continuation takes up to 71 bytes.
     */
    static void writeLine(String line, ByteArrayOutputStream buffer) throws IOException {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        // Exactly 72 bytes fits on one line. With 73 bytes, 70 go on the first line and 3 on a
        // continuation line.
        if (bytes.length <= 72) {
            buffer.write(bytes);
        } else {
            // Example with 150 bytes: 70 bytes are written, then 80 remain (more than 71), so 69
            // are written and the offset becomes 139. The last 11 are written after a second
            // continuation. The output lines are 70, 1+69 and 1+11 bytes, never more than 72.
            buffer.write(bytes, 0, 70);
            int offset = 70;
            while (true) {
                buffer.write(CONTINUATION);
                int remaining = bytes.length - offset;
                if (remaining <= 71) {
                    buffer.write(bytes, offset, remaining);
                    break;
                }
                buffer.write(bytes, offset, 69);
                offset += 69;
            }
        }
        buffer.write(CRLF);
    }
}
