/*
 * Keeps one CpiResource per name-and-type key for a migration run and matches each with the CPI
 * agent's latest not-deleted shared artifact. A resource comes from the request map when present
 * and is otherwise created empty. Once it is registered in processedCpiResources, later calls get
 * the same instance, so their changes add up. In reuse mode, the shared artifact's stored payload
 * is read from the blob store and returned, and script resources can also be tied to matching CPI
 * function libraries. After matching, each resource goes to a CpiResourceEnricher sharing the DAO,
 * organization, batch mode and log data, which compares it with its PI source.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource.SharedArtifactShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import static com.garravan.irt.common.model.devops.pitocpimigration.CpiResource.Mode.REUSE_SHARED_ARTIFACT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_FUNC_LIB;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.FUNCTION_LIBRARY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.MESSAGE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCRIPT;
import static com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils.extractFunctionLibraryName;
import static org.apache.commons.lang3.StringUtils.isEmpty;

@Slf4j
public class SharedArtifactRegistry {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    @Getter
    private final Map<CpiResource.Key, CpiResource> cpiResourcesFromRequest;
    private final String cpiAgentId;
    private final String organizationId;
    private final boolean batchMode;
    private final MigrationLogData migrationLogData;
    private final CpiResourceEnricher cpiResourceEnricher;

    /**
     * Resources touched in this run, keyed like the request map; only what is put here is reported
     * by getProcessedCpiResources.
     */
    private final Map<CpiResource.Key, CpiResource> processedCpiResources = new HashMap<>();

    public SharedArtifactRegistry(TrackedObjectDao trackedObjectDao,
                                  BlobStoreEntryDao blobStoreEntryDao,
                                  Map<CpiResource.Key, CpiResource> cpiResourcesFromRequest,
                                  String piAgentId,
                                  String cpiAgentId,
                                  String organizationId,
                                  boolean batchMode,
                                  MigrationLogData migrationLogData) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiResourcesFromRequest = cpiResourcesFromRequest;
        this.cpiAgentId = cpiAgentId;
        this.organizationId = organizationId;
        this.batchMode = batchMode;
        this.migrationLogData = migrationLogData;
        // The enricher is the only user of piAgentId, so that id is not kept as a field here.
        this.cpiResourceEnricher = new CpiResourceEnricher(trackedObjectDao, piAgentId, organizationId, batchMode, migrationLogData);
    }

    /**
     * Returns a new list, so callers can change it without affecting the map; the resources in it
     * are the shared instances.
     */
    public List<CpiResource> getProcessedCpiResources() {
        return new ArrayList<>(processedCpiResources.values());
    }

    public byte[] matchWithSharedArtifact(String resourceName, TrackedObjectType trackedObjectType) {
        return matchWithSharedArtifact(resourceName, trackedObjectType, null, null);
    }

    /**
     * Returns the decompressed payload only when exactly one shared artifact matches and the
     * resource is in reuse mode; otherwise it returns null. With no match or several matches, any
     * shared object already on the resource is left as it was. The enricher runs last because it
     * reads the shared object set here, and the null PI parameters passed by the two-argument
     * overload make it skip.
     */
    public byte[] matchWithSharedArtifact(String resourceName,
                                          TrackedObjectType trackedObjectType,
                                          String piObjectName,
                                          TrackedObjectType piTrackedObjectType
    ) {
        log.debug("#matchWithSharedArtifact(String resourceName, TrackedObjectType trackedObjectType, String piObjectName, TrackedObjectType piTrackedObjectType): {}, {}, {}, {}",
            resourceName, trackedObjectType, piObjectName, piTrackedObjectType);
        CpiResource.Key cpiResourceKey = new CpiResource.Key(resourceName, trackedObjectType);
        CpiResource cpiResource = getCpiResourceAndAddToTheMap(cpiResourceKey);
        byte[] payload = null;
        List<TrackedObject> sharedTrackedObjects = searchSharedTrackedObject(resourceName, trackedObjectType);
        if (sharedTrackedObjects.size() == 1) {
            TrackedObject sharedObject = sharedTrackedObjects.get(0);
            cpiResource.setSharedObject(new SharedArtifactShortInfo(sharedObject));
            if (REUSE_SHARED_ARTIFACT.equals(cpiResource.getMode())) {
                // The blob entry for the shared object's payload id must exist for the payload to
                // be read.
                BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(sharedObject.getPayloadId(), batchMode);
                payload = blobStoreEntry.getDecompressedPayload();
            }
        } else if (sharedTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted shared objects for %s: %s", sharedTrackedObjects.size(), resourceName, sharedTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, resourceName);
        }
        cpiResourceEnricher.enrichCpiResourceWithSourcePiObject(cpiResource, piObjectName, piTrackedObjectType);
        return payload;
    }

    /**
     * Returns a shared script's payload for a message mapping that reuses its shared artifact. It
     * returns null when the mapping is not in reuse mode or when no single shared script matches.
     * The mapping and the script are read without registering them; the script is registered and
     * forced into reuse mode only when exactly one shared script is found. Past the mode check,
     * enrichment always runs, using the PI message mapping as the script's source.
     */
    public byte[] getDependentScriptForMessageMappingThatShouldBeReused(String messageMappingName,
                                                                        String dependentScriptName,
                                                                        String piMessageMappingName) {
        log.debug("#getDependentScriptForMessageMappingThatShouldBeReused(String messageMappingName, String dependentScriptName, String piMessageMappingName): {}, {}, {}",
            messageMappingName, dependentScriptName, piMessageMappingName);
        // The mapping is looked up under the MAPPING type; an unknown key yields a new resource,
        // and that resource's mode is what gets checked.
        CpiResource messageMappingCpiResource = getCpiResource(new CpiResource.Key(messageMappingName, MAPPING));
        if (!REUSE_SHARED_ARTIFACT.equals(messageMappingCpiResource.getMode())) {
            log.warn("this method should be called only if the corresponding message mapping has REUSE_SHARED_ARTIFACT mode. " +
                    "messageMappingName = {}, dependentScriptName = {}, messageMappingCpiResource = {}",
                messageMappingName, dependentScriptName, messageMappingCpiResource);
            return null;
        }
        CpiResource.Key cpiResourceKey = new CpiResource.Key(dependentScriptName, SCRIPT);
        CpiResource scriptResource = getCpiResource(cpiResourceKey);
        byte[] payload = null;
        List<TrackedObject> sharedTrackedObjects = searchSharedTrackedObject(dependentScriptName, SCRIPT);
        if (sharedTrackedObjects.size() == 1) {
            TrackedObject sharedObject = sharedTrackedObjects.get(0);
            scriptResource.setSharedObject(new SharedArtifactShortInfo(sharedObject));
            scriptResource.setMode(REUSE_SHARED_ARTIFACT);
            processedCpiResources.put(cpiResourceKey, scriptResource);
            // Unlike matchWithSharedArtifact, the payload is loaded without a separate mode check,
            // because the mode was just set to reuse.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(sharedObject.getPayloadId(), batchMode);
            payload = blobStoreEntry.getDecompressedPayload();
        } else if (sharedTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted shared objects for %s: %s", sharedTrackedObjects.size(), dependentScriptName, sharedTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, dependentScriptName);
        }
        cpiResourceEnricher.enrichCpiResourceWithSourcePiObject(scriptResource, piMessageMappingName, MESSAGE_MAPPING);
        return payload;
    }

    /**
     * Registers the script, fills in candidate CPI function libraries, then enriches it with the
     * PI function library named by piObjectName as its source.
     */
    public CpiResource getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(String scriptName, String piObjectName) {
        CpiResource.Key cpiResourceKey = new CpiResource.Key(scriptName, SCRIPT);
        CpiResource cpiResource = getCpiResourceAndAddToTheMap(cpiResourceKey);
        enrichScriptCpiResourceWithCpiFunctionLibraryResource(cpiResource, piObjectName);
        cpiResourceEnricher.enrichCpiResourceWithSourcePiObject(cpiResource, piObjectName, FUNCTION_LIBRARY);
        return cpiResource;
    }

    public CpiResource getCpiResource(String name, TrackedObjectType trackedObjectType) {
        return getCpiResourceAndAddToTheMap(new CpiResource.Key(name, trackedObjectType));
    }

    public CpiResource getCpiScriptResource(String scriptName) {
        CpiResource.Key cpiResourceKey = new CpiResource.Key(scriptName, SCRIPT);
        return getCpiResourceAndAddToTheMap(cpiResourceKey);
    }

    /**
     * Lookup order is the processed map, then the request map, then a new empty resource; the
     * result is registered so that repeated calls return the same instance.
     */
    private CpiResource getCpiResourceAndAddToTheMap(CpiResource.Key cpiResourceKey) {
        CpiResource cpiResource = processedCpiResources.get(cpiResourceKey);
        if (cpiResource == null) {
            cpiResource = cpiResourcesFromRequest.getOrDefault(cpiResourceKey, new CpiResource(cpiResourceKey));
            processedCpiResources.put(cpiResourceKey, cpiResource);
        }
        return cpiResource;
    }

    // Unlike getCpiResourceAndAddToTheMap, does not register the resource as processed
    private CpiResource getCpiResource(CpiResource.Key cpiResourceKey) {
        // An already processed key returns the registered instance, so changes to it still show up
        // in getProcessedCpiResources; a newly created resource is kept only if the caller puts it
        // in the map.
        CpiResource cpiResource = processedCpiResources.get(cpiResourceKey);
        if (cpiResource == null) {
            cpiResource = cpiResourcesFromRequest.getOrDefault(cpiResourceKey, new CpiResource(cpiResourceKey));
        }
        return cpiResource;
    }

    private List<TrackedObject> searchSharedTrackedObject(String resourceName, TrackedObjectType trackedObjectType) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        // The resource type is mapped to its shared-artifact type before searching, so matches are
        // shared artifacts rather than objects of the resource type itself.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObject.getSharedObjectType(trackedObjectType)));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(resourceName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Candidate libraries are replaced on every call, while an already chosen group id is kept.
     */
    private void enrichScriptCpiResourceWithCpiFunctionLibraryResource(CpiResource cpiResource, String piObjectName) {
        String functionLibraryName = extractFunctionLibraryName(piObjectName);
        String functionLibraryNameWithExtension = String.format("/%s.java", functionLibraryName);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_FUNC_LIB));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        // Unlike the other searches in this class, this call passes no batchMode flag.
        List<TrackedObject> cpiFuncLibs = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        List<TrackedObjectShortInfo> suitableCpiFuncLibs = cpiFuncLibs.stream()
            .filter(cpiFuncLib -> cpiFuncLib.getName().endsWith(functionLibraryNameWithExtension))
            .map(TrackedObject::toTrackedObjectShortInfo)
            .collect(Collectors.toList());

        // Reusing an existing function library resource, such as one supplied with the request,
        // keeps its group id.
        CpiResource.CpiFunctionLibraryResource cpiFunctionLibraryResource = cpiResource.getCpiFuncLibResource() != null
            ? cpiResource.getCpiFuncLibResource() : new CpiResource.CpiFunctionLibraryResource();
        cpiFunctionLibraryResource.setSuitableCpiFuncLibs(suitableCpiFuncLibs);
        // isEmpty treats null and an empty string alike; the group id defaults to the first
        // candidate only when unset, and with no candidates it stays as it was.
        if (isEmpty(cpiFunctionLibraryResource.getCpiFunctionLibraryGroupId()) && !suitableCpiFuncLibs.isEmpty()) {
            cpiFunctionLibraryResource.setCpiFunctionLibraryGroupId(suitableCpiFuncLibs.get(0).getGroupId());
        }
        cpiResource.setCpiFuncLibResource(cpiFunctionLibraryResource);
    }
}
