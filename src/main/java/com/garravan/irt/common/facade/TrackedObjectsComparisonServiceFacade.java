package com.garravan.irt.common.facade;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

/**
 * Compares versions of tracked objects (their payloads) and the externalized parameters of
 * integration flows with the diff core.
 */
public interface TrackedObjectsComparisonServiceFacade {

    /**
     * The parameters of both lists, compared by key; a report without differences means both hold
     * the same parameters with the same values.
     */
    DiffReport compareIFlowConfigurations(List<CpiExternalConfiguration> oldConfigurations, List<CpiExternalConfiguration> newConfigurations);

    /**
     * The named parts (steps, participants, flows by name or id) of the integration flow models in
     * the two bundles, old and new, as XML; a null payload gives null.
     */
    ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldPayload, byte[] newPayload, List<String> elementNames);

    /**
     * How the payload of an object of that type is compared: the type stored with the payload,
     * else the content types, else what the payload looks like.
     */
    FileType defineFileType(BlobStoreEntry payloadEntry, TrackedObjectType objectType, RegistryType registryType,
                            String contentType, String oldContentType);

    /**
     * Compares the old version of an object with the new one. In simplified mode, bundles (ZIP
     * archives) are compared file by file as text; otherwise by the file type.
     */
    DiffReport compareAndBuildReport(TrackedObject oldVersion, TrackedObject newVersion, byte[] oldPayload, byte[] newPayload,
                                     String objectName, String swcName, FileType fileType, List<String> ignoredItems,
                                     ComparisonParameters comparisonParameters,
                                     List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
                                     boolean simplifiedPayloadDiff);
}
