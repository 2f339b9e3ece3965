package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Script collection held as its zip archive in bundledModel (scripts under src/main/resources/script).
 */
public class ScriptCollectionModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "zip";

    private ScriptCollectionModel() {
    }

    public static ScriptCollectionModel create(String technicalName, byte[] bundledModel) {
        ScriptCollectionModel model = new ScriptCollectionModel();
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
     * Script collections have no single model file, so the whole archive is the model: "/<technicalName>.zip".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), bundledModel);
    }
}
