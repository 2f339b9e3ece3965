// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Builds a 32-character hex MD5 hash of the appended values, in order. Values are separated, so
 * ("ab", "c") and ("a", "bc") give different hashes; null counts as "".
 */
public final class HashBuilder {

    private final MessageDigest digest;

    private HashBuilder() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static HashBuilder init() {
        return new HashBuilder();
    }

    public HashBuilder append(Object value) {
        digest.update(Objects.toString(value, "").getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        return this;
    }

    public String build() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
