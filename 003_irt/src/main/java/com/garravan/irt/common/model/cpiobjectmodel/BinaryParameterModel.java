package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Partner Directory binary parameter (name "pid|paramId"): the payload is the stored value and
 * contentType its Partner Directory type (xml, xsl, zip, crt, ...; may carry "; encoding=...").
 */
public class BinaryParameterModel extends CpiObjectModel {

    private static final String DEFAULT_EXTENSION = "txt";

    private byte[] payload;

    private BinaryParameterModel() {
    }

    public static BinaryParameterModel create(String technicalName, String contentType, byte[] payload) {
        BinaryParameterModel model = new BinaryParameterModel();
        model.technicalName = technicalName;
        model.contentType = contentType;
        model.payload = payload;
        return model;
    }

    /**
     * The content type without parameters, e.g. "xml" for "xml; encoding=UTF-8"; "txt" when blank.
     */
    @Override
    public String getPayloadExtension() {
        return StringUtils.defaultIfBlank(StringUtils.trim(StringUtils.substringBefore(contentType, ";")), DEFAULT_EXTENSION);
    }

    @Override
    public String calculateFingerprint() {
        Assert.notNull(payload, "Payload must be not null!");
        return DigestUtils.sha256Hex(payload);
    }

    /**
     * The payload itself, named "/<pid>_<paramId>.<extension>".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        return new MutablePair<>(String.format("/%s.%s", technicalName.replace('|', '_'), getPayloadExtension()), payload);
    }
}
