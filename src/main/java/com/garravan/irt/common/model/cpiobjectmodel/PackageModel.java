/*
 * Plain-payload model built through create with the fixed extension json, so its file is
 * "/<technicalName>.json" and its fingerprint is the SHA-256 of that JSON.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Integration package: the payload is the package's metadata (technical and displayed name, descriptions, vendor, version) as JSON; its artifacts are tracked separately.
 */
public class PackageModel extends PlainPayloadModel {

    private PackageModel(String technicalName, byte[] payload) {
        super(technicalName, payload, "json");
    }

    public static PackageModel create(String technicalName, byte[] payload) {
        return new PackageModel(technicalName, payload);
    }
}
