/*
 * Base for artifacts kept whole as a zip. Subclasses pass the name and the archive to the
 * protected constructor, and the fingerprint comes from the shared archive utility. getModelXml
 * returns the archive itself rather than an entry read from it.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Artifact with no single model file: the whole zip archive in bundledModel is the model,
 * named "/<technicalName>.zip".
 */
public abstract class ZipArchiveModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "zip";

    protected ZipArchiveModel(String technicalName, byte[] bundledModel) {
        this.technicalName = technicalName;
        this.bundledModel = bundledModel;
    }

    @Override
    public String getPayloadExtension() {
        return PAYLOAD_EXTENSION;
    }

    @Override
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForArchivedBundleModel(this);
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        // Returns the stored array itself, not a copy; the name "Flow1" gives the path
        // "/Flow1.zip".
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), bundledModel);
    }
}
