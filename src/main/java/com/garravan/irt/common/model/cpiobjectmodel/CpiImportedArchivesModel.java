/*
 * Adds only a private constructor and a create factory over ZipArchiveModel, so its archive
 * handling and fingerprint are inherited unchanged.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Imported archives artifact held as its zip archive in bundledModel (the jar files message mappings use).
 */
public class CpiImportedArchivesModel extends ZipArchiveModel {

    private CpiImportedArchivesModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiImportedArchivesModel create(String technicalName, byte[] bundledModel) {
        return new CpiImportedArchivesModel(technicalName, bundledModel);
    }
}
