/*
 * Derives a SHA-256 hex fingerprint of a CPI object model from the files inside its zipped bundle.
 * The whole archive is read into a name-sorted map before anything is hashed.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class FingerprintUtils {

    private FingerprintUtils() {
    }

    /**
     * Hashes the files of the model's archive by name and content, in name order, so the same
     * content gives the same fingerprint whatever the entry order or time stamps of the archive.
     */
    public static String calculateFingerprintForArchivedBundleModel(CpiObjectModel model) {
        if (model.getBundledModel() == null) {
            throw new ApplicationModelException("Bundled model must be not null!");
        }
        // TreeMap orders entries by name, which is what makes the digest independent of the
        // archive's entry order. If an entry name repeats, only its last content is kept.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(model.getBundledModel()))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // Directory entries are skipped, so adding or removing an empty directory does
                    // not change the fingerprint. IOUtils.toByteArray reads only to the end of the
                    // current entry.
                    files.put(entry.getName(), IOUtils.toByteArray(zipIn));
                }
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            files.forEach((name, content) -> {
                // Each file contributes its UTF-8 name and then its bytes, so renaming a file
                // changes the fingerprint just as editing its content does.
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update(content);
            });
            // Lower-case hex of the 32-byte digest, which gives 64 characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            // Read failures and a missing algorithm both surface as ApplicationModelException,
            // with the original exception as the cause.
            throw new ApplicationModelException("Couldn't calculate fingerprint of the archived model: " + ex.getMessage(), ex);
        }
    }
}
