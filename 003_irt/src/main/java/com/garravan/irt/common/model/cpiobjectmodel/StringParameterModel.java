package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Partner Directory string parameter (name "pid|paramId"): the payload is the parameter's value as UTF-8 text.
 */
public class StringParameterModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "txt";

    private byte[] payload;

    private StringParameterModel() {
    }

    public static StringParameterModel create(String technicalName, byte[] payload) {
        StringParameterModel model = new StringParameterModel();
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
     * The payload itself, named "/<pid>_<paramId>.txt".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        return new MutablePair<>(String.format("/%s.%s", technicalName.replace('|', '_'), PAYLOAD_EXTENSION), payload);
    }
}
