package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Integration package: the payload is the package's metadata (technical and displayed name, descriptions, vendor, version) as JSON; its artifacts are tracked separately.
 */
public class PackageModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "json";

    private byte[] payload;

    private PackageModel() {
    }

    public static PackageModel create(String technicalName, byte[] payload) {
        PackageModel model = new PackageModel();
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
