package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Imported archives artifact held as its zip archive in bundledModel (the jar files message mappings use).
 */
public class CpiImportedArchivesModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "zip";

    private CpiImportedArchivesModel() {
    }

    public static CpiImportedArchivesModel create(String technicalName, byte[] bundledModel) {
        CpiImportedArchivesModel model = new CpiImportedArchivesModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    @Override
    public String getPayloadExtension() {
        return PAYLOAD_EXTENSION;
    }

    @Override
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForArchivedBundleModel(this);
    }

    /**
     * Imported archives have no single model file, so the whole archive is the model: "/<technicalName>.zip".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), bundledModel);
    }
}
