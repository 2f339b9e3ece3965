package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * URL document of a package: the payload is the document's URL as UTF-8 text.
 */
public class CpiUrlDocumentModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "txt";

    private byte[] payload;

    private CpiUrlDocumentModel() {
    }

    public static CpiUrlDocumentModel create(String technicalName, byte[] payload) {
        CpiUrlDocumentModel model = new CpiUrlDocumentModel();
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
     * The payload itself, named "/<technicalName>.txt".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), payload);
    }
}
