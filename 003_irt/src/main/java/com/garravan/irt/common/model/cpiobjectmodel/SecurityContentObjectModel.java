package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Security material (user credentials, OAuth2 client credentials, secure parameter): the payload is its descriptive metadata as JSON, never the secret itself.
 */
public class SecurityContentObjectModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "json";

    private byte[] payload;

    private SecurityContentObjectModel() {
    }

    public static SecurityContentObjectModel create(String technicalName, byte[] payload) {
        SecurityContentObjectModel model = new SecurityContentObjectModel();
        model.technicalName = technicalName;
        model.payload = payload;
        return model;
    }

    @Override
    public String getPayloadExtension() {
        return PAYLOAD_EXTENSION;
    }

    /**
     * SHA-256 of the payload, in the hex form of the archive fingerprints.
     */
    @Override
    public String calculateFingerprint() {
        Assert.notNull(payload, "Payload must be not null!");
        return DigestUtils.sha256Hex(payload);
    }

    /**
     * The payload itself, named "/<technicalName>.json".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), payload);
    }
}
