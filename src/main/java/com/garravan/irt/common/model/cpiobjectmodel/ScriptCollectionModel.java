/*
 * Adds only a private constructor and a create factory over ZipArchiveModel, so the archive
 * handling and fingerprint are inherited unchanged.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Script collection held as its zip archive in bundledModel (scripts under src/main/resources/script).
 */
public class ScriptCollectionModel extends ZipArchiveModel {

    private ScriptCollectionModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static ScriptCollectionModel create(String technicalName, byte[] bundledModel) {
        return new ScriptCollectionModel(technicalName, bundledModel);
    }
}
