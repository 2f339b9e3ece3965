package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * File document of a package: the payload is the uploaded file as it is, named by its file name.
 */
public class CpiFileDocumentModel extends CpiObjectModel {

    private static final String DEFAULT_EXTENSION = "txt";

    private byte[] payload;
    private String fileName;

    private CpiFileDocumentModel() {
    }

    public static CpiFileDocumentModel create(String technicalName, byte[] payload, String fileName) {
        CpiFileDocumentModel model = new CpiFileDocumentModel();
        model.technicalName = technicalName;
        model.payload = payload;
        model.fileName = fileName;
        return model;
    }

    /**
     * The file name's extension, e.g. "pdf" for "spec.pdf"; "txt" when it has none.
     */
    @Override
    public String getPayloadExtension() {
        return StringUtils.defaultIfBlank(FilenameUtils.getExtension(fileName), DEFAULT_EXTENSION);
    }

    @Override
    public String calculateFingerprint() {
        Assert.notNull(payload, "Payload must be not null!");
        return DigestUtils.sha256Hex(payload);
    }

    /**
     * The file under its own name, or "/<technicalName>.txt" when the name is unknown.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(payload, "Payload must be not null!");
        String name = StringUtils.isNotBlank(fileName) ? fileName : technicalName + "." + DEFAULT_EXTENSION;
        return new MutablePair<>("/" + name, payload);
    }
}
