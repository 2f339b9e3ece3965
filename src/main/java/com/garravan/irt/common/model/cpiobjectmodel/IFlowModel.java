/*
 * Wraps an integration flow's zip archive and reads or rewrites it in memory. getModelXml scans
 * the entries for the first one ending in ".iflw", getSenderMetadataList parses that entry on
 * first use when no senders were supplied, and replaceEntries streams every entry into a new
 * archive that replaces bundledModel. Instances come only from the create factories or copy, which
 * set technicalName and bundledModel directly. The receiver settings onPremise, cloudConnectorUrl
 * and locationId are only stored and copied here. Both renaming methods change the model in place
 * and return this, so calls can be chained.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.util.FingerprintUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Integration flow held as its zip archive in bundledModel. The BPMN model is the ".iflw" entry.
 */
@Slf4j
@Getter
public class IFlowModel extends CpiObjectModel {

    public static final String PAYLOAD_EXTENSION = "iflw";

    /**
     * Null until the three-argument create supplies it or getSenderMetadataList fills it lazily;
     * the lazy parse never fills the two split lists, which start empty.
     */
    private List<SenderMetadata> senderMetadataList;
    private List<SenderMetadata> standardComponentTypeSenderMetadataList = new ArrayList<>();
    private List<SenderMetadata> notStandardComponentTypeSenderMetadataList = new ArrayList<>();

    // where replaced receivers send to: the tool's endpoint, reached through the Cloud Connector
    // when onPremise is set
    @Setter
    private boolean onPremise;
    @Setter
    private String cloudConnectorUrl;
    @Setter
    private String locationId;

    private IFlowModel() {
    }

    public static IFlowModel create(String technicalName, byte[] bundledModel) {
        IFlowModel model = new IFlowModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * A copy of the source iFlow's downloaded archive, with its senders split into those the tool
     * can call directly (standard) and the others.
     */
    public static IFlowModel create(CpiIntegrationObjectData sourceIFlowData,
                                    List<SenderMetadata> standardComponentTypeSenderMetadataList,
                                    List<SenderMetadata> notStandardComponentTypeSenderMetadataList) {
        // Checked first so that a source without a downloaded artifact fails with this message
        // instead of a NullPointerException on getBundledModel.
        Assert.notNull(sourceIFlowData.getArtifactModel(), "Artifact model of the source iFlow must be not null!");
        IFlowModel model = create(sourceIFlowData.getTechnicalName(), sourceIFlowData.getArtifactModel().getBundledModel());
        model.standardComponentTypeSenderMetadataList = new ArrayList<>(standardComponentTypeSenderMetadataList);
        model.notStandardComponentTypeSenderMetadataList = new ArrayList<>(notStandardComponentTypeSenderMetadataList);
        // Each list is a defensive copy, and the combined list holds the standard senders first,
        // so [S1] and [N1, N2] give [S1, N1, N2].
        model.senderMetadataList = new ArrayList<>(standardComponentTypeSenderMetadataList);
        model.senderMetadataList.addAll(notStandardComponentTypeSenderMetadataList);
        return model;
    }

    /**
     * A model with the same archive, names, senders and receiver settings.
     */
    public IFlowModel copy() {
        // The copy shares the same archive byte array; replaceEntries assigns a fresh array rather
        // than writing into it, so a rebuild on one model does not change the other's archive.
        IFlowModel copy = create(technicalName, bundledModel);
        // A null list stays null, so the copy also parses its senders lazily.
        copy.senderMetadataList = senderMetadataList != null ? new ArrayList<>(senderMetadataList) : null;
        copy.standardComponentTypeSenderMetadataList = new ArrayList<>(standardComponentTypeSenderMetadataList);
        copy.notStandardComponentTypeSenderMetadataList = new ArrayList<>(notStandardComponentTypeSenderMetadataList);
        copy.onPremise = onPremise;
        copy.cloudConnectorUrl = cloudConnectorUrl;
        copy.locationId = locationId;
        return copy;
    }

    /**
     * Senders parsed from the BPMN model on first read when the model was not built with them.
     */
    public List<SenderMetadata> getSenderMetadataList() {
        if (senderMetadataList == null) {
            // Parses the bytes of the ".iflw" entry, and an archive without one throws from
            // getModelXml. The result is cached, so later archive changes through replaceEntries
            // do not reach it.
            senderMetadataList = IFlowModelParser.parseIFlow(getModelXml().getRight(), technicalName).getSenderMetadataList();
        }
        return senderMetadataList;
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
     * The first ".iflw" entry: its path in the archive and its bytes.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // Matches the suffix at any depth of the path and returns on the first hit, so
                // further ".iflw" entries are ignored; IOUtils.toByteArray reads only to the end
                // of the current entry.
                if (entry.getName().endsWith("." + PAYLOAD_EXTENSION)) {
                    return new MutablePair<>(entry.getName(), IOUtils.toByteArray(zipIn));
                }
            }
        } catch (Exception ex) {
            // Read and zip errors are wrapped here; the not-found case below is thrown outside the
            // try, so it is not wrapped a second time.
            throw new ApplicationModelException("Error occurred while fetching iFlow model: " + ex.getMessage(), ex);
        }
        throw new ApplicationModelException("Couldn't find iFlow model file in the archive.");
    }

    /**
     * Renames the iFlow in the manifest and .project; technicalName becomes the new name.
     */
    public IFlowModel replaceTechnicalAndDisplayedName(String oldTechnicalName, String newTechnicalName, String newDisplayedName) {
        replacePartsOfCpiObjectModelIfNeeds(oldTechnicalName, newTechnicalName, newDisplayedName, Collections.emptyList());
        this.technicalName = newTechnicalName;
        return this;
    }

    /**
     * Rebuilds the archive: the entry at oldPath is stored under newPath (null drops it) and the
     * ".iflw" entry gets newModelXml (null keeps it). Other entries are copied unchanged.
     */
    public IFlowModel replaceEntries(String oldPath, String newPath, byte[] newModelXml) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel));
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                String name = entry.getName();
                byte[] content = IOUtils.toByteArray(zipIn);
                if (name.equals(oldPath)) {
                    if (newPath == null) {
                        continue;
                    }
                    name = newPath;
                }
                // Tested on the possibly renamed name, so renaming "a/x.iflw" to "a/y.iflw" with
                // new bytes yields one entry "a/y.iflw" holding those bytes; every ".iflw" entry
                // gets the same bytes.
                if (newModelXml != null && name.endsWith("." + PAYLOAD_EXTENSION)) {
                    content = newModelXml;
                }
                // Only the name is carried over; a fresh ZipEntry takes default time and
                // compression instead of the source entry's settings.
                zipOut.putNextEntry(new ZipEntry(name));
                zipOut.write(content);
                zipOut.closeEntry();
            }
            // Writes the central directory before the buffer is read; without it the bytes taken
            // below would not form a complete archive, because the streams close only after the
            // return.
            zipOut.finish();
            // Assigned only after the whole rebuild succeeds, so on an exception bundledModel
            // keeps its old archive.
            this.bundledModel = baos.toByteArray();
            return this;
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while rebuilding iFlow archive: " + ex.getMessage(), ex);
        }
    }
}
