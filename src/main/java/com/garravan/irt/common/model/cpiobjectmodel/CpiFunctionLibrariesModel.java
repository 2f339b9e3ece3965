/*
 * Adds only a private constructor and a create factory over ZipArchiveModel; all archive handling
 * and the fingerprint are inherited from it unchanged.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Function libraries artifact held as its zip archive in bundledModel; message mappings refer to it.
 */
public class CpiFunctionLibrariesModel extends ZipArchiveModel {

    private CpiFunctionLibrariesModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiFunctionLibrariesModel create(String technicalName, byte[] bundledModel) {
        return new CpiFunctionLibrariesModel(technicalName, bundledModel);
    }
}
