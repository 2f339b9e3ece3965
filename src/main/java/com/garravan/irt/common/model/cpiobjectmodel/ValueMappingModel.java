/*
 * Keeps a value mapping as its zipped bundle and reads the mapping XML out of it when asked.
 * create fills the inherited technicalName and bundledModel fields. getModelXml then scans the
 * archive entries for the value_mapping.xml file. The fingerprint is computed over the whole
 * archive by the shared archive utility.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.util.FingerprintUtils;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Value mapping held as its zip archive in bundledModel. The mapping groups are the
 * "value_mapping.xml" entry.
 */
public class ValueMappingModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "xml";
    private static final String MODEL_FILE_NAME = "value_mapping." + PAYLOAD_EXTENSION;

    /**
     * Private, so instances come only from create, which sets both inherited fields.
     */
    private ValueMappingModel() {
    }

    public static ValueMappingModel create(String technicalName, byte[] bundledModel) {
        ValueMappingModel model = new ValueMappingModel();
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
     * The "value_mapping.xml" entry: its path in the archive and its bytes.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        // Fails before any reading when create was given a null archive.
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                String name = entry.getName();
                // Accepts the file at the archive root or inside any folder, such as
                // "resources/value_mapping.xml"; the first matching entry in archive order wins.
                if (name.equals(MODEL_FILE_NAME) || name.endsWith("/" + MODEL_FILE_NAME)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // only this entry's bytes are copied.
                    return new MutablePair<>(name, IOUtils.toByteArray(zipIn));
                }
            }
        } catch (Exception ex) {
            // Any read failure, such as a corrupt archive, is rethrown with its cause attached.
            throw new ApplicationModelException("Error occurred while fetching value mapping model: " + ex.getMessage(), ex);
        }
        // Reached only when every entry was read without a match, including the case of an archive
        // with no entries.
        throw new ApplicationModelException("Couldn't find value mapping model file in the archive.");
    }
}
