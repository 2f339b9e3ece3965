/*
 * Holds a Base64 RSA signature and checks it against a hash of the license fields a subclass
 * supplies. A subclass appends its fields to a token in buildToken. generateHash turns that token
 * into an HMAC-SHA256 keyed from the salt and Base64-encodes it. validateLicenseKey then verifies
 * the stored signature over that hash text with SHA256withRSA.
 */
package com.garravan.irt.license;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;

/**
 * Abstract class provides common methods for validation and hash generation.
 *
 */
@Getter
public abstract class AbstractLicense implements Serializable {

    protected static final String HMAC_ALGO = "HmacSHA256";

    protected static final DateFormat LICENSE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Pins formatting to GMT so dates do not depend on the server's default time zone.
        LICENSE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Base64 text of the RSA signature; a null key makes decoding throw inside validateLicenseKey.
     */
    private final String securityKey;

    public AbstractLicense(String securityKey) {
        this.securityKey = securityKey;
    }

    /**
     * Returns true only when the signature matches the hash recomputed from the current fields, so
     * any changed field or a different salt gives false. Any exception, including malformed Base64
     * or an unsuitable key, is rethrown as a RuntimeException carrying only its message.
     */
    public boolean validateLicenseKey(PublicKey publicKey, String salt, LicenseModelVersion licenseModelVersion) {
        try {
            String hash = generateHash(salt, licenseModelVersion);
            Signature publicSignature = Signature.getInstance("SHA256withRSA");
            publicSignature.initVerify(publicKey);
            publicSignature.update(hash.getBytes(StandardCharsets.UTF_8));
            byte[] signatureBytes = Base64.getDecoder().decode(securityKey);
            return publicSignature.verify(signatureBytes);
        } catch (Exception ex) {
            throw new RuntimeException("Couldn't validate license key: " + ex.getMessage());
        }
    }

    public String generateHash(String salt, LicenseModelVersion licenseModelVersion) throws InvalidKeyException, NoSuchAlgorithmException {
        StringBuilder token = new StringBuilder();
        buildToken(token, licenseModelVersion);
        return Base64.getEncoder().encodeToString(createHmac(token.toString().getBytes(StandardCharsets.UTF_8), salt));
    }

    public abstract void validateLicenseModel();

    protected abstract void buildToken(StringBuilder token, LicenseModelVersion licenseModelVersion);

    protected synchronized byte[] createHmac(byte[] content, String salt) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmac = Mac.getInstance(HMAC_ALGO);
        // The HMAC key is the Base64 encoding of the salt's UTF-8 bytes, not the raw bytes, so
        // signing and checking must use the same salt in the same way.
        hmac.init(new SecretKeySpec(Base64.getEncoder().encode(salt.getBytes(StandardCharsets.UTF_8)), HMAC_ALGO));
        return hmac.doFinal(content);
    }

    protected void addErrorToListIf(boolean condition, String errorMessage, List<String> validationErrors) {
        if (condition) {
            validationErrors.add(errorMessage);
        }
    }
}
