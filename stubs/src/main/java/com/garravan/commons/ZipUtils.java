// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs bytes as the single entry of a ZIP archive and unpacks them again. Null packs as empty.
 */
public final class ZipUtils {

    private static final String ENTRY_NAME = "payload";

    private ZipUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry(ENTRY_NAME));
            if (data != null) {
                zipOut.write(data);
            }
            zipOut.closeEntry();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] zipped) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            if (zipIn.getNextEntry() == null) {
                throw new IOException("Data is not a ZIP archive or holds no entry");
            }
            return zipIn.readAllBytes();
        }
    }
}
