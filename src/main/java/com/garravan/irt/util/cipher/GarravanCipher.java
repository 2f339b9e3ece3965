package com.garravan.irt.util.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts and decrypts stored secrets (passwords, client secrets, API keys) with AES-GCM. An
 * encrypted value is Base64 of a random 12-byte IV followed by the ciphertext and its tag.
 * The key is the SHA-256 of the passphrase set in the system property "irt.cipher.key" or the
 * environment variable IRT_CIPHER_KEY; without either a built-in passphrase is used.
 */
public final class GarravanCipher {

    public static final String KEY_PROPERTY = "irt.cipher.key";
    public static final String KEY_ENVIRONMENT_VARIABLE = "IRT_CIPHER_KEY";
    private static final String DEFAULT_PASSPHRASE = "garravan-irt-stored-secrets";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    private GarravanCipher(SecretKeySpec key) {
        this.key = key;
    }

    public static GarravanCipher create() {
        String passphrase = System.getProperty(KEY_PROPERTY);
        if (StringUtils.isBlank(passphrase)) {
            passphrase = System.getenv(KEY_ENVIRONMENT_VARIABLE);
        }
        if (StringUtils.isBlank(passphrase)) {
            passphrase = DEFAULT_PASSPHRASE;
        }
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            return new GarravanCipher(new SecretKeySpec(keyBytes, "AES"));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Couldn't create the cipher key", ex);
        }
    }

    /**
     * Null stays null. Each call uses a fresh IV, so the same value encrypts differently each time.
     */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Couldn't encrypt the value", ex);
        }
    }

    /**
     * The HMAC-SHA256 of the value with this key, in hex: equal values give equal hashes, and
     * without the key a hash can't be matched by hashing guessed values.
     */
    public String hash(String value) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key.getEncoded()).hmacHex(value);
    }

    /**
     * Null stays null. A value that was not encrypted with this key (or was altered) fails with
     * IllegalArgumentException.
     */
    public String decrypt(String encryptedValue) {
        if (encryptedValue == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encryptedValue);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Couldn't decrypt the value: it is not an encrypted value", ex);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IllegalArgumentException("Couldn't decrypt the value: it is not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Couldn't decrypt the value: wrong key or damaged value", ex);
        }
    }
}
