/*
 * Keeps an object's content as a zip archive in bundledModel, rewrites names inside that archive
 * and reads entries out of it. Both rewrite methods stream every entry of the current archive into
 * a new one. They rewrite MANIFEST.MF attributes, the .project name tag or .mmap function library
 * references, and copy every other entry's bytes unchanged. Only after the whole archive is
 * written do they replace bundledModel with the new bytes. The static create picks a concrete
 * model by the tracked object's type. bundledModel must be set before calling either rewrite
 * method or getResources, because each of them asserts it is not null.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

@Slf4j
@Getter
@ToString(onlyExplicitlyIncluded = true)
public abstract class CpiObjectModel {

    /**
     * Format template with two %s slots: the old technical name goes into the fourth elem of a key
     * and the old package technical name into the fifth. The names are inserted as given, so they
     * are read as regex syntax. Group 1 captures the key tag, the first three elems and the
     * opening of the fourth elem. Group 2 captures the text between the two names, and group 3
     * captures the sixth elem through the closing key tag. This lets the replacement keep all of
     * that text and swap only the two names.
     */
    private static final String FUNCTION_LIBRARY_REF_KEY_REGEX = "(<key[^<>]+>\\s*<elem>[^<>]+<\\/elem>\\s*<elem>[^<>]+<\\/elem>\\s*<elem>)%s(<\\/elem>\\s*" +
        "<elem>)%s(<\\/elem>\\s*<elem>[^<>]+<\\/elem>\\s*<\\/key>)";
    protected static final String BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE = "Bundled model must be not null!";
    /**
     * Attributes touched on rename. The two ending in "Bundle-Name" receive the new displayed
     * name; the other three have the old technical name replaced inside their current value.
     */
    protected static final Set<String> ATTRIBUTES_NAMES_WHICH_WILL_BE_REPLACED_IN_MANIFEST_FILE = SetUtils.hashSet(
        "Bundle-SymbolicName",
        "Bundle-Name",
        "Origin-Bundle-SymbolicName",
        "Origin-Bundle-Name",
        "Provide-Capability"
    );

    protected String contentType;

    @ToString.Include
    protected String technicalName;

    //just zip file
    protected byte[] bundledModel;

    @Setter
    protected TrackedObject trackedObject;

    protected CpiObjectModel() {
    }

    /***
     * Returns unbundled model xml and file name.
     *
     * @return pair of fileName and model xml
     */
    public abstract MutablePair<String, byte[]> getModelXml();

    /***
     * Returns extension of model payload.
     *
     * @return extension of model payload
     */
    public abstract String getPayloadExtension();

    /**
     * @return fingerprint of the model
     */
    public abstract String calculateFingerprint();

    /**
     * Attributes missing from the main section are skipped, never added. Example: with
     * technicalName "FlowA" and newTechnicalName "FlowB", a Bundle-SymbolicName of "FlowA" becomes
     * "FlowB", and every "FlowA" inside Provide-Capability is replaced too. A blank
     * newDisplayedName leaves both Bundle-Name attributes as they were.
     */
    public static void replacePartsOfCpiObjectInManifest(
        Manifest manifest,
        String newTechnicalName,
        String newDisplayedName,
        String technicalName
    ) {
        for (String attributeNameStr : ATTRIBUTES_NAMES_WHICH_WILL_BE_REPLACED_IN_MANIFEST_FILE) {
            Attributes.Name attributeName = new Attributes.Name(attributeNameStr);
            if (!manifest.getMainAttributes().containsKey(attributeName)) {
                continue;
            }
            String newValue = null;
            if (attributeNameStr.endsWith("Bundle-Name") && StringUtils.isNotBlank(newDisplayedName)) {
                newValue = newDisplayedName;
            } else if (!attributeNameStr.endsWith("Bundle-Name")) {
                // containsKey was checked above, so the attribute is present here; replace is
                // literal and swaps every occurrence.
                newValue = manifest
                    .getMainAttributes()
                    .getValue(attributeName)
                    .replace(technicalName, newTechnicalName);
            }
            // A blank result is not written, so the attribute keeps its previous value.
            if (StringUtils.isNotBlank(newValue)) {
                manifest.getMainAttributes().put(attributeName, newValue);
            }
        }
    }

    /**
     * Reads the rest of the current zip entry as UTF-8 text and replaces each exact
     * "<name>old</name>" with "<name>new</name>". It then opens a new output entry under the same
     * name and writes the result. Any exception is logged and not rethrown, so the caller's loop
     * goes on to the next entry.
     */
    public static void replacePartsOfCpiObjectInProjectFile(
        ZipInputStream zipIn,
        String oldObjectName,
        String newObjectName,
        ZipOutputStream zipOut,
        String sourceFileName
    ) {
        try {
            String projectFileString = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
            projectFileString = projectFileString.replace(
                String.format("<name>%s</name>", oldObjectName),
                String.format("<name>%s</name>", newObjectName)
            );
            zipOut.putNextEntry(new ZipEntry(sourceFileName));
            zipOut.write(projectFileString.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.warn(String.format("Can't handle .project file correctly for %s", oldObjectName), ex);
        }
    }

    /**
     * Returns the same array untouched unless at least one function library reference has a
     * changed technical or package name. Otherwise the XML is decoded as UTF-8, every selected
     * reference is applied in list order and the text is re-encoded.
     */
    public static byte[] updateFunctionLibraryReferencesInMessageMappingIfNeeds(
        byte[] messageMappingModel,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        List<ReferenceResourcesReplacementInfo> mappedFunctionLibraryReferences = referenceResourcesReplacementInfoList
            .stream()
            .filter(reference -> reference.isFunctionLibrariesRef() &&
                (reference.isTechnicalNameMapped() || reference.isPackageTechnicalNameMapped())
            )
            .toList();
        if (mappedFunctionLibraryReferences.isEmpty()) {
            return messageMappingModel;
        }
        log.debug(
            "Found {} mapped function library references: {}",
            mappedFunctionLibraryReferences.size(),
            mappedFunctionLibraryReferences
        );
        String messageMappingXmlModel = new String(messageMappingModel, StandardCharsets.UTF_8);
        for (ReferenceResourcesReplacementInfo reference : mappedFunctionLibraryReferences) {
            // Runs only when the library name itself changed. String.replace is literal, so the
            // trailing '$' must appear right after the name in name="..." and fns="..."
            // attributes.
            if (reference.isTechnicalNameMapped()) {
                messageMappingXmlModel = messageMappingXmlModel
                    .replace(
                        String.format("name=\"%s$", reference.getOldTechnicalName()),
                        String.format("name=\"%s$", reference.getNewTechnicalName())
                    );
                messageMappingXmlModel = messageMappingXmlModel
                    .replace(
                        String.format("fns=\"%s$", reference.getOldTechnicalName()),
                        String.format("fns=\"%s$", reference.getNewTechnicalName())
                    );
            }
            // Runs for every selected reference, including those where only the package changed.
            // Example: a key whose fourth and fifth elems are "LibA" and "PkgA" becomes "LibB" and
            // "PkgB" when those are the new names. The rest of the key is kept through groups 1 to
            // 3.
            messageMappingXmlModel = messageMappingXmlModel.replaceAll(
                String.format(
                    FUNCTION_LIBRARY_REF_KEY_REGEX,
                    reference.getOldTechnicalName(),
                    reference.getOldPackageTechnicalName()
                ),
                String.format(
                    "$1%s$2%s$3",
                    reference.getNewTechnicalName(),
                    reference.getNewPackageTechnicalName()
                )
            );
        }
        return messageMappingXmlModel.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The manifest rename uses this model's technicalName field as the old value, while the
     * .project rewrite uses the oldTechnicalName argument. After the rename, Require-Capability
     * references are rewritten in the same manifest pass. On any failure the exception is logged
     * and wrapped in ApplicationModelException, and bundledModel keeps its old bytes. On success
     * the method returns this model.
     */
    protected CpiObjectModel replacePartsOfCpiObjectModelIfNeeds(
        String oldTechnicalName,
        String newTechnicalName,
        String newDisplayedName,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
            ZipInputStream zipIn = new ZipInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // endsWith matches the manifest at any path, such as META-INF/MANIFEST.MF.
                if (sourceFileName.endsWith("MANIFEST.MF")) {
                    Manifest manifest = parseManifestFile(zipIn);
                    replacePartsOfCpiObjectInManifest(
                        manifest,
                        newTechnicalName,
                        newDisplayedName,
                        this.technicalName
                    );
                    replaceResourcesInfoInManifest(manifest, referenceResourcesReplacementInfoList);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.equals(".project")) {
                    replacePartsOfCpiObjectInProjectFile(
                        zipIn,
                        oldTechnicalName,
                        newTechnicalName,
                        zipOut,
                        sourceFileName
                    );
                } else {
                    // Only the entry name is carried into the new archive; other metadata of the
                    // source entry is not copied.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip central directory; without it baos would hold an incomplete
            // archive.
            zipOut.finish();
            // Assigned only after the new archive is complete, so a failure earlier in the loop
            // leaves bundledModel unchanged.
            this.bundledModel = baos.toByteArray();
            return this;
        } catch (Exception ex) {
            log.error("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads from the zip stream positioned at the current entry. Any read failure becomes an
     * IllegalStateException, which the calling rewrite method wraps in ApplicationModelException.
     */
    protected Manifest parseManifestFile(InputStream manifestFile) {
        try {
            return new Manifest(manifestFile);
        } catch (Exception ex) {
            log.error("Cannot retrieve 'Bundle-Name' from MANIFEST.MF: ", ex);
            throw new IllegalStateException("Cannot retrieve 'Bundle-Name' from MANIFEST.MF", ex);
        }
    }

    /**
     * Names must match full entry paths exactly. Requested names not found in the archive are
     * simply absent from the result, so an empty set gives an empty map. If two entries share a
     * name, the later one wins.
     */
    public Map<String, byte[]> getResources(Set<String> fileNames) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        Map<String, byte[]> fileNameToPayload = new HashMap<>();
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
            ZipInputStream zipIn = new ZipInputStream(bais)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (fileNames.contains(sourceFileName)) {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    fileNameToPayload.put(sourceFileName, file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            return fileNameToPayload;
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
    }

    /**
     * FILE_DOCUMENT and BINARY_PARAMETER also read the deserialized additional data (file name and
     * content type). The three credential and secure types share one model class. Any other type
     * throws IllegalArgumentException.
     */
    public static CpiObjectModel create(TrackedObject trackedObject, byte[] payload) {
        CpiObjectModel model;
        switch (trackedObject.getObjectType()) {
            case PACKAGE -> model = PackageModel.create(trackedObject.getName(), payload);
            case CPI_IFLOW -> model = IFlowModel.create(trackedObject.getName(), payload);
            case VALUE_MAPPING -> model = ValueMappingModel.create(trackedObject.getName(), payload);
            case SCRIPT_COLLECTION -> model = ScriptCollectionModel.create(trackedObject.getName(), payload);
            case CPI_MESSAGE_MAPPING -> model = CpiMessageMappingModel.create(trackedObject.getName(), payload);
            case CPI_FUNCTION_LIBRARIES -> model = CpiFunctionLibrariesModel.create(trackedObject.getName(), payload);
            case CPI_IMPORTED_ARCHIVES -> model = CpiImportedArchivesModel.create(trackedObject.getName(), payload);
            case FILE_DOCUMENT -> model = CpiFileDocumentModel.create(
                trackedObject.getName(),
                payload,
                trackedObject.getDeserializedAdditionalData().getFileName()
            );
            case URL_DOCUMENT -> model = CpiUrlDocumentModel.create(trackedObject.getName(), payload);
            case STRING_PARAMETER -> model = StringParameterModel.create(trackedObject.getName(), payload);
            case ALTERNATIVE_PARTNER -> model = AlternativePartnerModel.create(trackedObject.getName(), payload);
            case BINARY_PARAMETER -> model = BinaryParameterModel.create(
                trackedObject.getName(),
                trackedObject.getDeserializedAdditionalData().getContentType(),
                payload
            );
            case USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER ->
                    model = SecurityContentObjectModel.create(trackedObject.getName(), payload);
            default -> throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }
        return model;
    }

    /**
     * Same streaming loop as the rename, but it changes only resource references:
     * Require-Capability in the manifest and function library keys in .mmap files. On failure it
     * wraps the error in ApplicationModelException and leaves bundledModel as it was.
     */
    public void replaceResourcesInfoIfNeeds(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
            ZipInputStream zipIn = new ZipInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith("MANIFEST.MF")) {
                    Manifest manifest = parseManifestFile(zipIn);
                    replaceResourcesInfoInManifest(manifest, referenceResourcesReplacementInfoList);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.endsWith(".mmap")) {
                    byte[] targetMessageMappingModel = IOUtils.toByteArray(zipIn);
                    targetMessageMappingModel = updateFunctionLibraryReferencesInMessageMappingIfNeeds(
                        targetMessageMappingModel,
                        referenceResourcesReplacementInfoList
                    );
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetMessageMappingModel);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource references: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource references: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the manifest's Require-Capability attribute in place. It does nothing when the list
     * is empty or the attribute is missing or blank.
     */
    public void replaceResourcesInfoInManifest(
        Manifest manifest,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        Attributes.Name requireCapabilityAttributeName = new Attributes.Name("Require-Capability");
        String resourcesOldValue = manifest.getMainAttributes().getValue(requireCapabilityAttributeName);
        if (referenceResourcesReplacementInfoList.isEmpty() || StringUtils.isBlank(resourcesOldValue)) {
            return;
        }
        // Keys and values take the form "type.name". Two infos with the same type and old name
        // make Collectors.toMap throw IllegalStateException.
        Map<String, String> typeAndOldNameToTypeAndNewName = referenceResourcesReplacementInfoList.stream()
            .collect(Collectors.toMap(
                referenceInfo -> String.format("%s.%s", referenceInfo.getResourceType(), referenceInfo.getOldTechnicalName()),
                referenceInfo -> String.format("%s.%s", referenceInfo.getResourceType(), referenceInfo.getNewTechnicalName())
            ));
        StringBuilder resourcesNewValue = new StringBuilder();
        // Example: "functionlibraries.LibA;filter:=x" with a mapping from functionlibraries.LibA
        // to functionlibraries.LibB becomes "functionlibraries.LibB;filter:=x". Parts with no ';'
        // are copied unchanged.
        String[] resources = resourcesOldValue.split(",");
        for (String resource : resources) {
            int indexOfFirstSeparator = resource.indexOf(';');
            if (indexOfFirstSeparator != -1) {
                String oldName = resource.substring(0, indexOfFirstSeparator);
                String technicalInfo = resource.substring(indexOfFirstSeparator);
                resourcesNewValue.append(typeAndOldNameToTypeAndNewName.getOrDefault(oldName, oldName)).append(technicalInfo);
            } else {
                resourcesNewValue.append(resource);
            }
            resourcesNewValue.append(",");
        }
        // Drops the comma that the loop appended after the last part.
        manifest.getMainAttributes().put(
            requireCapabilityAttributeName,
            resourcesNewValue.substring(0, resourcesNewValue.length() - 1)
        );
    }

}
