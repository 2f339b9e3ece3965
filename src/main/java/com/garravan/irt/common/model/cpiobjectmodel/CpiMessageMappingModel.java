/*
 * Wraps a zipped message-mapping bundle and reads or rewrites entries inside it. Readers stream
 * the bytes in bundledModel once and return what they find. The two rewriting methods copy every
 * kept entry into a new archive, replace bundledModel with it, and return the same instance so
 * calls can be chained. Each method first requires bundledModel to be set, which create does, and
 * wraps any failure in ApplicationModelException.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;
import com.garravan.irt.util.FingerprintUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

@Slf4j
public class CpiMessageMappingModel extends CpiObjectModel {

    private static final String PAYLOAD_EXTENSION = "mmap";

    /**
     * This is the only route to an instance, since the constructor is private; the name becomes
     * the base of the path that getModelXml returns.
     */
    public static CpiMessageMappingModel create(
            String cpiMessageMappingTechnicalName,
            byte[] bundledModel
    ) {
        CpiMessageMappingModel model = new CpiMessageMappingModel();
        model.technicalName = cpiMessageMappingTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    private CpiMessageMappingModel() {
    }

    @Override
    public String getPayloadExtension() {
        return PAYLOAD_EXTENSION;
    }

    /**
     * Returns the first entry ending in .mmap, keyed by "/" plus technicalName plus ".mmap" rather
     * than by its name in the archive: for technicalName MM_Order that is "/MM_Order.mmap".
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                    ZipInputStream zipIn = new ZipInputStream(bais);
            ) {
                for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {
                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith(String.format(".%s", PAYLOAD_EXTENSION))) {
                        // IOUtils reads only to the end of the current entry, since ZipInputStream
                        // reports end of stream at each entry's boundary.
                        byte[] file = IOUtils.toByteArray(zipIn);
                        zipIn.closeEntry();
                        return new MutablePair<>(String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION), file);
                    } else {
                        zipIn.closeEntry();
                    }
                }
                // This is thrown inside the try, so the catch below wraps it again and callers see
                // both messages.
                throw new ApplicationModelException("Couldn't find message mapping model file in the archive.");
            }
        } catch (Exception e) {
            log.error("Error occurred while fetching message mapping model: " + e.getMessage(), e);
            throw new ApplicationModelException("Error occurred while fetching message mapping model: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates to the shared utility, passing this whole model rather than only its bytes.
     */
    @Override
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForArchivedBundleModel(this);
    }

    /**
     * Collects requested entries by their full archive path, skipping .mmap files even when asked.
     * Names not in the archive are simply absent from the map, and an empty set gives an empty
     * map.
     */
    @Override
    public Map<String, byte[]> getResources(Set<String> fileNames) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        Map<String, byte[]> fileNameToPayload = new HashMap<>();

        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                    ZipInputStream zipIn = new ZipInputStream(bais);
            ) {
                for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {
                    String sourceFileName = sourceEntry.getName();
                    if (!sourceFileName.endsWith(String.format(".%s", PAYLOAD_EXTENSION)) && fileNames.contains(sourceFileName)) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        fileNameToPayload.put(sourceFileName, file);
                    }
                    zipIn.closeEntry();
                }
            }
            return fileNameToPayload;
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the archive in one pass: the manifest is parsed and updated, .project is handed to
     * a helper with the old and new names, .mmap files are renamed and have function-library
     * references updated, and all else is copied as is. bundledModel is replaced only after the
     * last entry is written and the archive finished, so a failure while copying leaves it
     * untouched.
     */
    public CpiMessageMappingModel replacePartsOfCpiMessageMappingIfNeeds(
            String oldTechnicalName,
            String newTechnicalName,
            String newDisplayedName,
            List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {

        Assert.notNull(bundledModel, "Bundled model must be not null!");

        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                    ZipInputStream zipIn = new ZipInputStream(bais);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ZipOutputStream zipOut = new ZipOutputStream(baos);
            ) {

                for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {
                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith("MANIFEST.MF")) {
                        Manifest manifest = parseManifestFile(zipIn);
                        // The manifest update gets the current technicalName, while the .project
                        // branch below gets the oldTechnicalName argument.
                        replacePartsOfCpiObjectInManifest(manifest, newTechnicalName, newDisplayedName, technicalName);
                        replaceResourcesInfoInManifest(manifest, referenceResourcesReplacementInfoList);

                        zipOut.putNextEntry(new ZipEntry(sourceFileName));
                        Java8ManifestWriter.write(manifest, zipOut);
                    } else if (sourceFileName.equals(".project")) {
                        replacePartsOfCpiObjectInProjectFile(zipIn, oldTechnicalName, newTechnicalName, zipOut, sourceFileName);
                    } else if (sourceFileName.endsWith(String.format(".%s", PAYLOAD_EXTENSION))) {
                        // The base name is the part after the last slash minus .mmap, and every
                        // occurrence of it in the path is swapped: "mapping/MM_Old.mmap" with new
                        // name MM_New becomes "mapping/MM_New.mmap".
                        String sourceFileNameWithoutExtension = StringUtils.substringAfterLast(sourceFileName, "/").replace(String.format(".%s", PAYLOAD_EXTENSION), "");
                        String targetFileName = sourceFileName.replace(sourceFileNameWithoutExtension, newTechnicalName);
                        byte[] messageMappingModel = IOUtils.toByteArray(zipIn);
                        messageMappingModel = updateFunctionLibraryReferencesInMessageMappingIfNeeds(messageMappingModel, referenceResourcesReplacementInfoList);
                        zipOut.putNextEntry(new ZipEntry(targetFileName));
                        zipOut.write(messageMappingModel);
                    } else {
                        // Entries are rebuilt from their names alone, so the fresh ZipEntry
                        // objects carry default settings rather than those of the source entry.
                        byte[] entry = IOUtils.toByteArray(zipIn);
                        zipOut.putNextEntry(new ZipEntry(sourceFileName));
                        zipOut.write(entry);
                    }

                    zipIn.closeEntry();
                    zipOut.closeEntry();
                }
                // finish writes the central directory; reading baos before this would give an
                // incomplete archive.
                zipOut.finish();
                bundledModel = baos.toByteArray();
            }
            return this;
        } catch (Exception e) {
            log.error("Error occurred while replacing technical and display name: " + e.getMessage(), e);
            throw new ApplicationModelException("Error occurred while replacing technical and display name: " + e.getMessage(), e);
        }

    }

    /**
     * Drops every entry whose name ends in .prop, copies the rest unchanged, and returns this for
     * chaining.
     */
    public CpiMessageMappingModel deleteMetaInfoFile() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                    ZipInputStream zipIn = new ZipInputStream(bais);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ZipOutputStream zipOut = new ZipOutputStream(baos);
            ) {
                for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {
                    String sourceFileName = sourceEntry.getName();
                    if (!sourceFileName.endsWith(".prop")) {
                        byte[] entry = IOUtils.toByteArray(zipIn);
                        zipOut.putNextEntry(new ZipEntry(sourceFileName));
                        zipOut.write(entry);
                    }

                    zipIn.closeEntry();
                    // For a skipped .prop entry nothing was opened, and ZipOutputStream ignores a
                    // closeEntry with no current entry.
                    zipOut.closeEntry();
                }
                zipOut.finish();
                bundledModel = baos.toByteArray();
            }
            return this;
        } catch (Exception e) {
            log.error("Error occurred while deleting meta info file: " + e.getMessage(), e);
            throw new ApplicationModelException("Error occurred while deleting meta info file: " + e.getMessage(), e);
        }
    }

}
