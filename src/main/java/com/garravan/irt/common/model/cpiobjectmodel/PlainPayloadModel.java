/*
 * Subclasses pass their extension to the constructor and may override getPayloadBaseName or
 * getPayloadFileName. getModelXml builds its path from getPayloadFileName, so either override
 * changes the name it returns, while the payload stays fixed for the model's life.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Object held as one plain file instead of a zip archive: the model is the payload itself, named
 * "/<technicalName>.<extension>", and the fingerprint is the SHA-256 of the payload.
 */
public abstract class PlainPayloadModel extends CpiObjectModel {

    private final String payloadExtension;

    private final byte[] payload;

    /**
     * Nothing is checked here; a null payload fails only later, when the fingerprint or the model
     * is read.
     */
    protected PlainPayloadModel(String technicalName, byte[] payload, String payloadExtension) {
        this.technicalName = technicalName;
        this.payload = payload;
        this.payloadExtension = payloadExtension;
    }

    @Override
    public String getPayloadExtension() {
        return payloadExtension;
    }

    /**
     * SHA-256 of the payload, in the hex form of the archive fingerprints.
     */
    @Override
    public String calculateFingerprint() {
        Assert.notNull(payload, "Payload must be not null!");
        return DigestUtils.sha256Hex(payload);
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        // The byte array is returned as it is, so writing into it changes this model's payload and
        // its fingerprint.
        return new MutablePair<>("/" + getPayloadFileName(), payload);
    }

    protected String getPayloadFileName() {
        // E.g. the base name "pkg1" with the extension "json" gives "pkg1.json".
        return String.format("%s.%s", getPayloadBaseName(), payloadExtension);
    }

    protected String getPayloadBaseName() {
        return technicalName;
    }
}
