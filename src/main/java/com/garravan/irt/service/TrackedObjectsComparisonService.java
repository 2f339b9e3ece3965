/*
 * Builds diff reports through DiffHelper for tracked-object versions and for the externalized
 * parameters of integration flows. Parameters are turned into key-sorted JSON first, and zipped
 * bundles are either reduced to chosen elements of their ".iflw" model or flattened into one text
 * (file names, then text content or a SHA-256 hash) before comparison. defineFileType picks the
 * format for a regular comparison, and compareAndBuildReport switches to the flattened text form
 * only for simplified diffs of ZIP payloads. bundleFiles is the shared reader that unpacks a
 * bundle into names and bytes.
 */
package com.garravan.irt.service;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * Compares versions of tracked objects and the externalized parameters of integration flows with
 * the diff core.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsComparisonService implements TrackedObjectsComparisonServiceFacade {

    /**
     * Used only to create empty JSON objects, which holds no state between calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final DiffHelper diffHelper;

    @Override
    public DiffReport compareIFlowConfigurations(List<CpiExternalConfiguration> oldConfigurations, List<CpiExternalConfiguration> newConfigurations) {
        // Both sides are compared as JSON with default parameters and no ignored items or
        // collection rules.
        return diffHelper.compareAndBuildReport(configurationsAsJson(oldConfigurations), configurationsAsJson(newConfigurations),
            FileType.JSON, null, new ComparisonParameters(), null);
    }

    @Override
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldPayload, byte[] newPayload, List<String> elementNames) {
        // Each side is reduced independently; a null payload gives null for that side.
        return new ComparisonResultIFlowsPartsResponse(iFlowParts(oldPayload, elementNames), iFlowParts(newPayload, elementNames));
    }

    @Override
    public FileType defineFileType(BlobStoreEntry payloadEntry, TrackedObjectType objectType, RegistryType registryType,
                                   String contentType, String oldContentType) {
        // A file type stored with the payload wins over every content type.
        if (payloadEntry != null && payloadEntry.getDeserializedAdditionalData().getFileType() != null) {
            return payloadEntry.getDeserializedAdditionalData().getFileType();
        }
        // The new content type is checked before the old one, and "xml" before "json" within each.
        // Example: "application/xml" gives XML. Null types are skipped, since containsIgnoreCase
        // returns false for them.
        for (String type : new String[]{contentType, oldContentType}) {
            if (StringUtils.containsIgnoreCase(type, "xml")) {
                return FileType.XML;
            }
            if (StringUtils.containsIgnoreCase(type, "json")) {
                return FileType.JSON;
            }
        }
        // With no hint, the decompressed payload's content decides; without a payload the type is
        // plain text.
        return payloadEntry != null ? DocumentHelper.identifyFileType(payloadEntry.getDecompressedPayload()) : FileType.TEXT;
    }

    @Override
    public DiffReport compareAndBuildReport(TrackedObject oldVersion, TrackedObject newVersion, byte[] oldPayload, byte[] newPayload,
                                            String objectName, String swcName, FileType fileType, List<String> ignoredItems,
                                            ComparisonParameters comparisonParameters,
                                            List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
                                            boolean simplifiedPayloadDiff) {
        log.debug("#compareAndBuildReport: {} ({}), {}, simplified: {}", objectName, swcName, fileType, simplifiedPayloadDiff);
        // A null parameter set is replaced by defaults so DiffHelper always gets one.
        ComparisonParameters parameters = comparisonParameters != null ? comparisonParameters : new ComparisonParameters();
        // Simplified mode switches to the text form if either side is a ZIP; the given file type
        // and collection identification rules are then ignored.
        if (simplifiedPayloadDiff && (isZip(oldPayload) || isZip(newPayload))) {
            return diffHelper.compareAndBuildReport(bundleAsText(oldPayload), bundleAsText(newPayload), FileType.TEXT, ignoredItems, parameters, null);
        }
        return diffHelper.compareAndBuildReport(oldPayload, newPayload, fileType, ignoredItems, parameters, collectionItemIdentificationRules);
    }

    private static byte[] configurationsAsJson(List<CpiExternalConfiguration> configurations) {
        // Keys are inserted sorted, so two lists in different orders give the same JSON. A
        // repeated key keeps the last value; a null list gives "{}".
        ObjectNode parameters = OBJECT_MAPPER.createObjectNode();
        if (configurations != null) {
            configurations.stream().sorted(Comparator.comparing(CpiExternalConfiguration::getParameterKey))
                .forEach(configuration -> parameters.put(configuration.getParameterKey(), configuration.getParameterValue()));
        }
        return parameters.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The elements of the bundle's integration flow model whose name or id is listed (all its
     * participants and steps when none is), one after the other in a root element.
     */
    private static String iFlowParts(byte[] bundle, List<String> elementNames) {
        if (bundle == null) {
            return null;
        }
        // The first ".iflw" file by name order is used, since bundleFiles returns names sorted.
        // This check is outside the try, so its error message is not wrapped.
        byte[] model = bundleFiles(bundle).entrySet().stream().filter(file -> file.getKey().endsWith(".iflw"))
            .map(Map.Entry::getValue).findFirst()
            .orElseThrow(() -> new ApplicationException("The bundle holds no integration flow model"));
        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Entity references in the model are left unexpanded.
            saxBuilder.setExpandEntities(false);
            Document document = saxBuilder.build(new ByteArrayInputStream(model));
            Element parts = new Element("IFlowParts");
            // Walks every descendant of the root element, not only its direct children.
            for (Element element : document.getRootElement().getDescendants(Filters.element())) {
                // With no names, participants, call activities and service tasks are kept;
                // otherwise an element is kept when its name or id attribute is listed. A listed
                // element inside another listed one appears twice: inside its parent's copy and on
                // its own.
                boolean listed = elementNames == null || elementNames.isEmpty()
                    ? StringUtils.equalsAny(element.getName(), "participant", "callActivity", "serviceTask")
                    : elementNames.contains(element.getAttributeValue("name")) || elementNames.contains(element.getAttributeValue("id"));
                if (listed) {
                    // A copy is added because a JDOM element still attached to the document can't
                    // be added to a second parent.
                    parts.addContent(element.clone());
                }
            }
            return new XMLOutputter(Format.getPrettyFormat()).outputString(parts);
        } catch (Exception ex) {
            throw new ApplicationException("The integration flow model can't be read: " + ex.getMessage(), ex);
        }
    }

    /**
     * Each file of the bundle under its name, text files as they are, others as their hash.
     */
    private static byte[] bundleAsText(byte[] bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Files come in name order, so equal bundles always give the same text and the diff shows
        // only real changes.
        bundleFiles(bundle).forEach((name, content) -> {
            text.append("=== ").append(name).append('\n');
            FileType fileType = DocumentHelper.identifyFileType(content);
            // Binary files are shown as their SHA-256 hash, so a changed binary still shows up as
            // one changed line. Text is read as UTF-8.
            text.append(FileType.BINARY.equals(fileType) ? "sha256 " + DigestUtils.sha256Hex(content) : new String(content, StandardCharsets.UTF_8)).append('\n');
        });
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> bundleFiles(byte[] bundle) {
        // A TreeMap sorts files by name regardless of their order in the archive.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries have no content and are skipped; readAllBytes reads only the
                // current entry.
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException("The bundle can't be read: " + ex.getMessage(), ex);
        }
        return files;
    }

    private static boolean isZip(byte[] payload) {
        // Checks the four bytes that start a ZIP local file header ('P', 'K', 3, 4); anything
        // shorter than four bytes is not a ZIP.
        return payload != null && payload.length > 3 && payload[0] == 'P' && payload[1] == 'K' && payload[2] == 3 && payload[3] == 4;
    }
}
