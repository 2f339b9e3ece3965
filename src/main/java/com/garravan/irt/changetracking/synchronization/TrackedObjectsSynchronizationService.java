/*
 * Synchronizes the tracked objects of one agent, type by type, with what the agent's system
 * currently holds. For each type the current objects are fetched and paired by name with the last
 * registered versions from the database. Each pair is then classified as created, updated,
 * unchanged or deleted, persisted, and its id recorded in that type's result item. PI TPM and
 * Partner Directory pairs are persisted by their own services; CPI and Cloud TPM pairs are
 * persisted by syncObjectWithPayload. The map of last registered versions is shared state: pairing
 * removes matched names, and the leftover names become the deleted pairs, so createDeletedPairs
 * must run after pairing.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.changetracking.PiTpmObjectService;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.partnerdirectory.PartnerVersionsPairCreator;
import com.garravan.irt.changetracking.synchronization.partnerdirectory.dto.VersionsPairCreationRequest;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetriever;
import com.garravan.irt.changetracking.synchronization.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.LicensePersistenceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.Headers;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the tracked objects of one agent with what its system holds now: each object the
 * system holds is paired with its last registered version and stored as a new object, a new
 * version, unchanged, or (for those the system no longer holds) deleted. The finished event goes
 * to the destination the request names.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    /**
     * The header the synchronization route sends the finished event to.
     */
    public static final String DESTINATION_HEADER = "synchronizationDestination";
    /**
     * The header by which the routes of a process name where the finished event goes.
     */
    public static final String DESTINATION_ROUTE_HEADER = "destinationRoute";

    /**
     * The shared mapper turns API entities into the JSON payloads whose hash becomes the
     * fingerprint that tells a change.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * These are the types fetched per integration package. An EnumSet iterates in enum declaration
     * order, which fixes their order in the default type list.
     */
    private static final Set<TrackedObjectType> CPI_ARTIFACT_TYPES = EnumSet.of(
        TrackedObjectType.CPI_IFLOW, TrackedObjectType.VALUE_MAPPING, TrackedObjectType.SCRIPT_COLLECTION,
        TrackedObjectType.CPI_MESSAGE_MAPPING, TrackedObjectType.CPI_FUNCTION_LIBRARIES, TrackedObjectType.CPI_IMPORTED_ARCHIVES
    );

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TaggingRuleDao taggingRuleDao;
    private final LicensePersistenceService licensePersistenceService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final PartnerDirectoryRetriever partnerDirectoryRetriever;
    private final PartnerVersionsPairCreator partnerVersionsPairCreator;
    /**
     * Persists Partner Directory pairs and returns their per-object results.
     */
    private final PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService;
    private final PiTpmObjectService piTpmObjectService;
    private final CloudTpmRetriever cloudTpmRetriever;
    /**
     * Runs once after all types, and only when a Cloud TPM type was synchronized.
     */
    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;
    /**
     * Creates the new version of an updated object and updates the previous one.
     */
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final TaggingService taggingService;

    /**
     * Never throws: a failure is kept in the result's error message, so the process waiting for
     * the event learns of it (checkIfSynchronizationIsNotFailed).
     */
    public SynchronizationFinishedEvent synchronize(@Body CttSynchronizationRequest synchronizationRequest, @Headers Map<String, Object> headers) {
        log.info("Synchronization of tracked objects started: {}", synchronizationRequest);
        // The result is filled before the try, so even a failed run reports the agent id and both
        // flags.
        CttSynchronizationResult synchronizationResult = new CttSynchronizationResult();
        synchronizationResult.setAgentId(synchronizationRequest.getAgentId());
        synchronizationResult.setSynchronizeTrackedObjectsForcibly(synchronizationRequest.isSynchronizeTrackedObjectsForcibly());
        synchronizationResult.setRebuildLinksForcefully(synchronizationRequest.isRebuildLinksForcefully());
        try {
            // A missing agent throws inside the try, so it is reported through the error message
            // like any other failure.
            Agent agent = agentDao.getById(synchronizationRequest.getAgentId(), false);
            if (agent == null) {
                throw new ApplicationException(String.format("Agent with id %s was not found", synchronizationRequest.getAgentId()));
            }
            synchronizationResult.setOrganizationId(agent.getOrganizationId());
            // The license is fetched once and handed to every version-creating call.
            ProductLicense productLicense = licensePersistenceService.getProductLicense(agent.getOrganizationId(), false);
            // Tagging rules are loaded once and reused for every created or updated object.
            synchronizationResult.setTaggingRules(getTaggingRulesAppliedOnSynchronization(agent));
            // A null or empty type list falls back to the platform defaults; for a platform other
            // than CPI or PRO that list is empty and nothing is synchronized.
            List<TrackedObjectType> objectTypes = CollectionUtils.isNotEmpty(synchronizationRequest.getObjectTypes())
                ? synchronizationRequest.getObjectTypes() : getDefaultObjectTypes(agent.getPlatform());
            // Types run in list order, and an exception in one type stops all later types; entries
            // of the types already done stay in the result.
            for (TrackedObjectType objectType : objectTypes) {
                synchronizeObjectType(objectType, agent, productLicense, synchronizationResult);
            }
            if (objectTypes.stream().anyMatch(objectType -> objectType.registryType() == RegistryType.CLOUD_TPM)) {
                cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(synchronizationResult, agent);
            }
            log.info("Synchronization of tracked objects of agent {} finished: {}", agent.getSystemId(), synchronizationResult.getObjectsInfo());
        } catch (Exception ex) {
            log.error("Synchronization of tracked objects of agent {} failed: {}", synchronizationRequest.getAgentId(), ex.getMessage(), ex);
            // Some exceptions carry no message, for example a NullPointerException, so toString
            // keeps at least the exception class name.
            synchronizationResult.setErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        // Each event gets a fresh random UUID as its synchronization id.
        SynchronizationFinishedEvent synchronizationFinishedEvent = new SynchronizationFinishedEvent(UUID.randomUUID().toString(), synchronizationResult);
        synchronizationFinishedEvent.getEventHeaders().putAll(synchronizationRequest.getSynchronizationFinishedEventHeaders());
        Object destination = synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());
        // headers is the exchange's header map, so this put is what the router's choice reads. The
        // DESTINATION event header wins over the destinationRoute header, and the value may be
        // null.
        headers.put(DESTINATION_HEADER, destination != null ? destination : headers.get(DESTINATION_ROUTE_HEADER));
        return synchronizationFinishedEvent;
    }

    /**
     * Throws when the synchronization whose event is in the header failed, which stops the process
     * that waited for it.
     */
    public void checkIfSynchronizationIsNotFailed(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // A missing event counts as a failure, just as an error message does.
        if (synchronizationFinishedEvent == null) {
            throw new ApplicationException("The synchronization has not reported its result");
        }
        String errorMessage = synchronizationFinishedEvent.getSynchronizationResult().getErrorMessage();
        // Any non-null error message, even an empty one, marks the synchronization as failed.
        if (errorMessage != null) {
            throw new ApplicationException(String.format("Synchronization %s failed: %s", synchronizationFinishedEvent.getSynchronizationId(), errorMessage));
        }
    }

    /**
     * CPI agents: packages and artifacts, Partner Directory and Cloud TPM; PI agents: their TPM
     * objects.
     */
    static List<TrackedObjectType> getDefaultObjectTypes(Platform platform) {
        // The order matters because synchronize runs types in list order: the package comes before
        // its artifacts, and partners come before their parameters. Any platform other than CPI or
        // PRO gets an empty list.
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        if (platform == Platform.CPI) {
            objectTypes.add(TrackedObjectType.PACKAGE);
            objectTypes.addAll(CPI_ARTIFACT_TYPES);
            objectTypes.addAll(Arrays.asList(TrackedObjectType.PD_PARTNER, TrackedObjectType.STRING_PARAMETER, TrackedObjectType.BINARY_PARAMETER));
            Arrays.stream(TrackedObjectType.values()).filter(type -> type.registryType() == RegistryType.CLOUD_TPM).forEach(objectTypes::add);
        } else if (platform == Platform.PRO) {
            Arrays.stream(TrackedObjectType.values()).filter(type -> type.registryType() == RegistryType.PI_TPM).forEach(objectTypes::add);
        }
        return objectTypes;
    }

    private void synchronizeObjectType(TrackedObjectType objectType, Agent agent, ProductLicense productLicense,
                                       CttSynchronizationResult synchronizationResult) throws Exception {
        // There is one result item per type name, created on first use; a type requested twice
        // reuses its item.
        CttSynchronizationResultItem resultItem = synchronizationResult.getObjectsInfo()
            .computeIfAbsent(objectType.name(), name -> new CttSynchronizationResultItem(objectType));
        // This map is changed by the pairing below: matched names are removed from it.
        Map<String, TrackedObject> lastRegisteredVersions = getLastRegisteredVersions(agent, objectType);
        switch (objectType.registryType()) {
            case PI_TPM -> {
                // PI TPM objects are paired by piTpmObjectService itself, so this branch does not
                // use lastRegisteredVersions.
                for (ObjectVersionsPair objectVersionsPair : piTpmObjectService.prepareTpmObjectsForSync(agent, objectType)) {
                    addToResult(resultItem, piTpmObjectService.syncTpmObject(agent, objectVersionsPair, productLicense));
                }
            }
            case PARTNER_DIRECTORY -> {
                // Partners are paired by PartnerVersionsPairCreator, which receives the map;
                // parameters are paired in this class.
                List<ObjectVersionsPair> objectVersionsPairs = objectType == TrackedObjectType.PD_PARTNER
                    ? partnerVersionsPairCreator.createObjectVersionsPairs(new VersionsPairCreationRequest(agent, null, lastRegisteredVersions))
                    : createPartnerDirectoryParameterPairs(objectType, agent, lastRegisteredVersions);
                // The deleted pairs come from the names still in the map, so this must follow the
                // pairing call.
                objectVersionsPairs.addAll(createDeletedPairs(lastRegisteredVersions));
                for (ObjectVersionsPair objectVersionsPair : objectVersionsPairs) {
                    addToResult(resultItem, partnerDirectoryTrackedObjectSynchronizationService.syncPartnerDirectoryObject(
                        objectVersionsPair, objectType, synchronizationResult, productLicense, agent, false));
                }
            }
            case CLOUD_INTEGRATION, CLOUD_TPM -> {
                List<TrackedObject> currentObjects = objectType.registryType() == RegistryType.CLOUD_TPM
                    ? retrieveCloudTpmObjects(objectType, agent) : retrieveCpiObjects(objectType, agent);
                // For both CPI and Cloud TPM objects, the payload fingerprint decides whether an
                // object changed.
                List<ObjectVersionsPair> objectVersionsPairs = createObjectVersionsPairsByPayload(currentObjects, lastRegisteredVersions);
                objectVersionsPairs.addAll(createDeletedPairs(lastRegisteredVersions));
                for (ObjectVersionsPair objectVersionsPair : objectVersionsPairs) {
                    addToResult(resultItem, syncObjectWithPayload(objectVersionsPair, synchronizationResult, productLicense));
                }
            }
            // Any other registry type aborts the whole synchronization through the catch in
            // synchronize.
            default -> throw new ApplicationException(String.format("Synchronization of %s objects is not supported", objectType.getTitle()));
        }
    }

    /**
     * Pairs by name: a new name is created; a changed payload hash, or an object that comes back
     * after it was deleted, makes a new version; the same hash leaves it unchanged. The matched
     * names are removed from the map.
     */
    static List<ObjectVersionsPair> createObjectVersionsPairsByPayload(List<TrackedObject> currentObjects, Map<String, TrackedObject> lastRegisteredVersions) {
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (TrackedObject currentObject : currentObjects) {
            // Removing the entry leaves only the unmatched names for createDeletedPairs. If a name
            // occurs twice in currentObjects, the second occurrence finds nothing and is paired as
            // created.
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.remove(currentObject.getName());
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(currentObject, lastRegisteredVersion);
            // For example, stored {A: h1, B: h2} and current [A with h1, C with h3] give A with no
            // type set, C created, and B left in the map to become a deleted pair.
            if (lastRegisteredVersion == null) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            } else if (lastRegisteredVersion.isDeleted() || !Objects.equals(
                lastRegisteredVersion.getDeserializedAdditionalData().getFingerprint(),
                currentObject.getDeserializedAdditionalData().getFingerprint())) {
                // A deleted version that reappears becomes a new version even with the same hash.
                // Pairs with equal fingerprints get no type here and fall to the default branch of
                // syncObjectWithPayload.
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
            objectVersionsPairs.add(objectVersionsPair);
        }
        return objectVersionsPairs;
    }

    /**
     * The last registered versions the system no longer holds, unless they are marked deleted
     * already.
     */
    private static List<ObjectVersionsPair> createDeletedPairs(Map<String, TrackedObject> notMatchedLastRegisteredVersions) {
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (TrackedObject lastRegisteredVersion : notMatchedLastRegisteredVersions.values()) {
            // Versions already marked deleted are skipped, so repeated runs do not delete them
            // again.
            if (!lastRegisteredVersion.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(null, lastRegisteredVersion);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                objectVersionsPairs.add(objectVersionsPair);
            }
        }
        return objectVersionsPairs;
    }

    /**
     * Parameters are paired by name; one changed after its last registered version gets a new
     * version.
     */
    private List<ObjectVersionsPair> createPartnerDirectoryParameterPairs(TrackedObjectType objectType, Agent agent, Map<String, TrackedObject> lastRegisteredVersions) {
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        // Every call retrieves all partners, so a run with both parameter types retrieves them
        // twice.
        for (Partner partner : partnerDirectoryRetriever.retrievePartners(agent)) {
            List<PartnerDirectoryParameter> parameters = objectType == TrackedObjectType.BINARY_PARAMETER ? partner.getBinaryParameters() : partner.getStringParameters();
            for (PartnerDirectoryParameter parameter : parameters) {
                TrackedObject currentObject = PartnerDirectoryTrackedObjectsFactory.createParameterTrackedObject(parameter, objectType, agent);
                TrackedObject lastRegisteredVersion = lastRegisteredVersions.remove(currentObject.getName());
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(currentObject, lastRegisteredVersion);
                if (lastRegisteredVersion == null) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
                } else if (lastRegisteredVersion.isDeleted() || currentObject.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
                objectVersionsPairs.add(objectVersionsPair);
            }
        }
        return objectVersionsPairs;
    }

    private CttObjectSynchronizationResult syncObjectWithPayload(ObjectVersionsPair objectVersionsPair, CttSynchronizationResult synchronizationResult,
                                                                 ProductLicense productLicense) throws Exception {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        switch (objectVersionsPair.getType()) {
            // The payload entry is compressed and stored before the object's additional data is
            // serialized and the object inserted. Tagging runs before clearPayload, so it still
            // sees the entry with its payload.
            case OBJECT_IS_CREATED -> {
                BlobStoreEntry payloadEntry = newVersion.getPayloadEntry();
                payloadEntry.compress();
                blobStoreEntryDao.insert(payloadEntry, false);
                newVersion.serializeAdditionalData();
                trackedObjectDao.insert(newVersion, false);
                taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResult.getTaggingRules(), false);
                payloadEntry.clearPayload();
                return new CttObjectSynchronizationResult(newVersion.getId(), null, newVersion.getName(), newVersion.getObjectType(),
                    newVersion.getGroupId(), true, false, false);
            }
            case OBJECT_IS_UPDATED -> {
                BlobStoreEntry payloadEntry = newVersion.getPayloadEntry();
                // The raw bytes are saved before the version call and put back afterwards, marked
                // uncompressed. This way tagging rules always evaluate the uncompressed payload,
                // whatever the version service did to the entry.
                byte[] payload = payloadEntry.getPayload();
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(oldVersion, newVersion, payloadEntry, null, productLicense, false);
                payloadEntry.setPayload(payload);
                payloadEntry.setCompressed(false);
                taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResult.getTaggingRules(), false);
                payloadEntry.clearPayload();
                // The result carries the old version's group id, together with both the new and
                // the old id.
                return new CttObjectSynchronizationResult(newVersion.getId(), oldVersion.getId(), newVersion.getName(), newVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, false);
            }
            case OBJECT_IS_DELETED -> {
                // Deletion only sets the flag and updates the row; the payload is kept.
                oldVersion.setDeleted(true);
                trackedObjectDao.update(oldVersion, false);
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, true);
            }
            // An unchanged object is reported by its old id as effectively equal. The fetched new
            // version and its payload are never stored.
            default -> {
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, true, false);
            }
        }
    }

    private static void addToResult(CttSynchronizationResultItem resultItem, CttObjectSynchronizationResult objectSynchronizationResult) {
        // Results that are null or have no object id are not counted anywhere.
        if (objectSynchronizationResult == null || objectSynchronizationResult.getObjectId() == null) {
            return;
        }
        // The flags are checked in this precedence: created, then deleted, then effectively equal.
        // Anything else counts as a new version.
        if (objectSynchronizationResult.isCreated()) {
            resultItem.getCreatedObjectIds().add(objectSynchronizationResult.getObjectId());
        } else if (objectSynchronizationResult.isDeleted()) {
            resultItem.getDeletedObjectIds().add(objectSynchronizationResult.getObjectId());
        } else if (objectSynchronizationResult.isEffectivelyEqual()) {
            resultItem.getEffectivelyEqualObjectIds().add(objectSynchronizationResult.getObjectId());
        } else {
            resultItem.getNewVersionIds().add(objectSynchronizationResult.getObjectId());
        }
    }

    private List<TrackedObject> retrieveCpiObjects(TrackedObjectType objectType, Agent agent) {
        // One request context serves every call to the system for this type.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<TrackedObject> trackedObjects = new ArrayList<>();
        // All packages are fetched for every CPI type. For PACKAGE the package itself is the
        // object, with its JSON as payload, and no artifacts are fetched.
        for (IntegrationPackage integrationPackage : integrationPackageClient.getIntegrationPackages(requestContext, null)) {
            if (objectType == TrackedObjectType.PACKAGE) {
                TrackedObject trackedObject = createTrackedObjectWithPayload(agent, objectType, integrationPackage.getTechnicalName(),
                    integrationPackage.getDisplayedName(), integrationPackage.getExternalId(), integrationPackage.getVersion(),
                    integrationPackage.getModificationDate(), toJson(integrationPackage), "json");
                fillPackageData(trackedObject, integrationPackage);
                trackedObjects.add(trackedObject);
                continue;
            }
            // The artifact type is looked up from the tracked object type's name.
            List<CpiArtifact> artifacts = cpiRuntimeArtifactClient.getArtifactsByPackage(requestContext, integrationPackage.getTechnicalName(),
                integrationPackage.getDisplayedName(), integrationPackage.getExternalId(), CpiArtifactType.fromTrackedObjectType(objectType.name()));
            for (CpiArtifact artifact : artifacts) {
                // An iFlow's payload is its downloaded archive, so its fingerprint follows the
                // archive's content. Other artifacts use their metadata JSON, so their fingerprint
                // follows that metadata.
                byte[] payload = objectType == TrackedObjectType.CPI_IFLOW
                    ? cpiIntegrationFlowClient.downloadIFlow(requestContext, integrationPackage.getExternalId(), artifact.getExternalId())
                    : toJson(artifact);
                TrackedObject trackedObject = createTrackedObjectWithPayload(agent, objectType, artifact.getTechnicalName(), artifact.getDisplayedName(),
                    artifact.getExternalId(), artifact.getVersion(), artifact.getModificationDate(), payload,
                    objectType == TrackedObjectType.CPI_IFLOW ? "zip" : "json");
                fillPackageData(trackedObject, integrationPackage);
                // The artifact's description is kept in the additional data, so it is compared
                // with nothing and never affects the fingerprint.
                trackedObject.getDeserializedAdditionalData().setArtifactDescription(artifact.getDescription());
                if (objectType == TrackedObjectType.CPI_IFLOW) {
                    // the iFlow's bundle is the archive that the iFlow tools (renaming, restoring) work on
                    trackedObject.getDeserializedAdditionalData().setCpiArtifactArchiveId(trackedObject.getPayloadId());
                }
                trackedObjects.add(trackedObject);
            }
        }
        return trackedObjects;
    }

    private List<TrackedObject> retrieveCloudTpmObjects(TrackedObjectType objectType, Agent agent) {
        List<TrackedObject> trackedObjects = new ArrayList<>();
        for (TpmObjectMetadata tpmObjectMetadata : cloudTpmRetriever.retrieveTpmObjectsPerType(objectType, agent)) {
            // Without administrative data the change date is null, and
            // createTrackedObjectWithPayload then uses the current time.
            Date modifiedAt = tpmObjectMetadata.getAdministrativeData() != null ? tpmObjectMetadata.getAdministrativeData().getModifiedAt() : null;
            // The object id serves as name, displayed name and external id, and no version is set.
            // The fingerprint is the hash of the whole metadata JSON.
            TrackedObject trackedObject = createTrackedObjectWithPayload(agent, objectType, tpmObjectMetadata.getObjectId(), tpmObjectMetadata.getObjectId(),
                tpmObjectMetadata.getObjectId(), null, modifiedAt, toJson(tpmObjectMetadata), "json");
            // business entities are shown by their name, with their profile data
            if (tpmObjectMetadata instanceof TpmBusinessEntity businessEntity) {
                trackedObject.setDisplayedName(businessEntity.getName());
                trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityShortName(businessEntity.getShortName());
                trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityUrl(businessEntity.getWebURL());
                trackedObject.getDeserializedAdditionalData().setTpmObjectCountry(businessEntity.getCountryCode());
                trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedAt(businessEntity.getCreatedAt());
                trackedObject.getDeserializedAdditionalData().setParentCompanyId(businessEntity.getParentCompanyId());
            }
            trackedObjects.add(trackedObject);
        }
        return trackedObjects;
    }

    private static void fillPackageData(TrackedObject trackedObject, IntegrationPackage integrationPackage) {
        // Both packages and artifacts carry the identity of their package in the additional data.
        trackedObject.getDeserializedAdditionalData().setPackageTechnicalName(integrationPackage.getTechnicalName());
        trackedObject.getDeserializedAdditionalData().setPackageDisplayedName(integrationPackage.getDisplayedName());
        trackedObject.getDeserializedAdditionalData().setPackageExternalId(integrationPackage.getExternalId());
    }

    /**
     * The payload's hash is the object's fingerprint, by which a change is told.
     */
    private static TrackedObject createTrackedObjectWithPayload(Agent agent, TrackedObjectType objectType, String name, String displayedName,
                                                                String externalId, String version, Date lastChangeDate, byte[] payload, String extension) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setCreationDate(new Date());
        // A null payload is stored as an empty array, and the hash is then taken over those empty
        // bytes.
        payloadEntry.setPayload(payload != null ? payload : new byte[0]);
        payloadEntry.setPayloadSize(payloadEntry.getPayload().length);
        payloadEntry.getDeserializedAdditionalData().setName(name);
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(DigestUtils.sha256Hex(payloadEntry.getPayload()));
        payloadEntry.serializeAdditionalData();

        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setName(name);
        trackedObject.setDisplayedName(displayedName);
        trackedObject.setExternalId(externalId);
        trackedObject.setVersion(version);
        trackedObject.setObjectType(objectType);
        trackedObject.setRegistryType(objectType.registryType());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setRevision(1);
        // A missing change date becomes the current time.
        trackedObject.setLastChangeDate(lastChangeDate != null ? lastChangeDate : new Date());
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        trackedObject.getDeserializedAdditionalData().setFingerprint(payloadEntry.getDeserializedAdditionalData().getPayloadHash());
        return trackedObject;
    }

    private Map<String, TrackedObject> getLastRegisteredVersions(Agent agent, TrackedObjectType objectType) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(List.of(objectType));
        // The search is limited to this agent and this single type, with the last-objects flag
        // set.
        criteria.setIsLastObjects(true);
        Map<String, TrackedObject> lastRegisteredVersions = new LinkedHashMap<>();
        // Entries are keyed by name, so a later row with the same name replaces an earlier one.
        // The LinkedHashMap keeps the search order, which becomes the order of the deleted pairs.
        trackedObjectDao.searchByCriteria(criteria, false).forEach(trackedObject -> lastRegisteredVersions.put(trackedObject.getName(), trackedObject));
        return lastRegisteredVersions;
    }

    private List<com.garravan.irt.common.model.ctt.taggingrule.TaggingRule> getTaggingRulesAppliedOnSynchronization(Agent agent) {
        TaggingRuleSearchCriteria criteria = new TaggingRuleSearchCriteria(agent.getOrganizationId());
        // Rules are first narrowed to the agent's platform and organization. The stream then keeps
        // only those flagged to apply on synchronization.
        criteria.setPlatforms(List.of(agent.getPlatform()));
        criteria.setInitAgents(true);
        return taggingRuleDao.searchByCriteria(criteria, false).stream()
            .filter(com.garravan.irt.common.model.ctt.taggingrule.TaggingRule::isApplyOnSynchronization)
            .toList();
    }

    private static byte[] toJson(Object value) {
        try {
            // A serialization failure is rethrown with the value's toString in the message. The
            // catch in synchronize turns it into the result's error message.
            return OBJECT_MAPPER.writeValueAsString(value).getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("%s can't be written as JSON: %s", value, ex.getMessage()));
        }
    }
}
