/*
 * Plain-payload model built through create with the fixed extension txt, so its file is
 * "/<technicalName>.txt" and its fingerprint is the SHA-256 of the URL bytes.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * URL document of a package: the payload is the document's URL as UTF-8 text.
 */
public class CpiUrlDocumentModel extends PlainPayloadModel {

    private CpiUrlDocumentModel(String technicalName, byte[] payload) {
        super(technicalName, payload, "txt");
    }

    public static CpiUrlDocumentModel create(String technicalName, byte[] payload) {
        return new CpiUrlDocumentModel(technicalName, payload);
    }
}
