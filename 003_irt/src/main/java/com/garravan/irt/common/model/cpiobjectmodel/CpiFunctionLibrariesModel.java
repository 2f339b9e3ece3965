package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Function libraries artifact held as its zip archive in bundledModel; message mappings refer to it.
 */
public class CpiFunctionLibrariesModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "zip";

    private CpiFunctionLibrariesModel() {
    }

    public static CpiFunctionLibrariesModel create(String technicalName, byte[] bundledModel) {
        CpiFunctionLibrariesModel model = new CpiFunctionLibrariesModel();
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
     * Function libraries have no single model file, so the whole archive is the model: "/<technicalName>.zip".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), bundledModel);
    }
}
