package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Partner Directory alternative partner (name "agency|scheme|id"): the payload is its agency, scheme, id and pid as JSON.
 */
public class AlternativePartnerModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "json";

    private byte[] payload;

    private AlternativePartnerModel() {
    }

    public static AlternativePartnerModel create(String technicalName, byte[] payload) {
        AlternativePartnerModel model = new AlternativePartnerModel();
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
     * The payload itself, named "/<agency>_<scheme>_<id>.json".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        return new MutablePair<>(String.format("/%s.%s", technicalName.replace('|', '_'), PAYLOAD_EXTENSION), payload);
    }
}
