/*
 * Fetches every object of one trading-partner-management type through the agent's connection,
 * turns each into XML bytes and pairs it with the last registered tracked version of the same
 * object. Each pair is then saved as a first version, saved as a new version, or reported
 * unchanged. prepareTpmObjectsForSync builds the lookup of last versions, keyed by a hash of agent
 * id then external id. It dispatches to the per-type method, which queries the matching client,
 * builds tracked objects through the factory and looks up each one's predecessor with the same
 * key. syncTpmObject is then called once per pair, with the agent and pair arriving as Camel
 * header and body.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.changetracking.synchronization.PiTpmTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.integration.tpm.PiTpmAgreementPiTpmClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCertificateProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCodelistClient;
import com.garravan.irt.pro.integration.tpm.PiTpmFunctionalProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmPartnerClient;
import com.garravan.irt.pro.integration.tpm.PiTpmTemplateClient;
import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;
import com.garravan.irt.pro.integration.tpm.dto.TPMCertificateProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMCodelist;
import com.garravan.irt.pro.integration.tpm.dto.TPMFunctionalProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMPartner;
import com.garravan.irt.pro.integration.tpm.dto.TPMTemplate;

import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are all final collaborators injected once through the constructor;
 * no state is kept between calls.
 */
@Service
@Slf4j
public class PiTpmObjectService {

    /**
     * One remote client per supported object type; the switch in prepareTpmObjectsForSync decides
     * which single client a call uses.
     */
    private final PiTpmAgreementPiTpmClient piTpmAgreementClient;
    private final PiTpmCertificateProfileClient certificateProfileClient;
    private final PiTpmCodelistClient codelistClient;
    private final PiTpmFunctionalProfileClient functionalProfileClient;
    private final PiTpmPartnerClient partnerClient;
    private final PiTpmTemplateClient templateClient;
    /**
     * Injected under the qualifier "TpmMarshaller" and shared by every serializeTPMObject overload
     * to write fetched objects as XML payload bytes.
     */
    private final Jaxb2Marshaller tpmMarshaller;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used only when an object already has a registered version whose payload hash differs or
     * which is marked deleted.
     */
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    /**
     * Reads the previous payload to compare hashes, and inserts the payload of an object seen for
     * the first time.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    public PiTpmObjectService(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
            PiTpmAgreementPiTpmClient piTpmAgreementClient,
            PiTpmCertificateProfileClient certificateProfileClient,
            PiTpmCodelistClient codelistClient,
            PiTpmFunctionalProfileClient functionalProfileClient,
            PiTpmPartnerClient partnerClient,
            PiTpmTemplateClient templateClient,
            @Qualifier("TpmMarshaller") Jaxb2Marshaller tpmMarshaller
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.trackedObjectDao = trackedObjectDao;
        this.piTpmAgreementClient = piTpmAgreementClient;
        this.certificateProfileClient = certificateProfileClient;
        this.codelistClient = codelistClient;
        this.functionalProfileClient = functionalProfileClient;
        this.partnerClient = partnerClient;
        this.templateClient = templateClient;
        this.tpmMarshaller = tpmMarshaller;
    }

    /**
     * Builds the pairs for one object type. It returns one pair per object the remote system
     * returns now, with a null old side when no earlier version matches. Objects registered
     * earlier but absent from the remote result get no pair at all.
     */
    public List<ObjectVersionsPair> prepareTpmObjectsForSync(
            @Header("agent") Agent agent,
            @Header("objectType") TrackedObjectType objectType
    ) {
        log.debug("#prepareTpmObjectsForSync(Agent agent, TrackedObjectType objectType): {}, {}", agent, objectType);

        // Restricts the search to the agent's organization, the agent itself, the single requested
        // type and only the latest versions, so the map below holds one candidate predecessor per
        // remote object.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        // Should two latest versions share agent id and external id, HashMap.put keeps the one
        // later in the search result.
        for (TrackedObject trackedObject : lastRegisteredVersions) {
            // The per-type methods rebuild this key in the same order, agent id then external id;
            // any difference in order or fields would make every lookup miss and every object look
            // new.
            lastRegisteredVersionsMap.put(
                    HashBuilder.init()
                            .append(trackedObject.getAgentId())
                            .append(trackedObject.getExternalId())
                            .build(),
                    trackedObject
            );
        }
        // The search above has already run before an unsupported type reaches the default branch
        // and is rejected with IllegalArgumentException.
        switch (objectType) {
            case PI_AGREEMENT:
                return syncAgreements(agent, lastRegisteredVersionsMap);
            case PI_CPROFILE:
                return syncCProfiles(agent, lastRegisteredVersionsMap);
            case PI_CODELIST:
                return syncCodelists(agent, lastRegisteredVersionsMap);
            case PI_FPROFILE:
                return syncFProfiles(agent, lastRegisteredVersionsMap);
            case PI_PARTNER:
                return syncPartners(agent, lastRegisteredVersionsMap);
            case PI_TEMPLATE:
                return syncTemplates(agent, lastRegisteredVersionsMap);
            default:
                throw new IllegalArgumentException("Unexpected tpm object type " + objectType);
        }
    }

    /**
     * Decides the outcome for one pair and returns a result describing it. There are three paths.
     * Equal hashes on a non-deleted old version write nothing. A changed or deleted old version
     * gets a new version, and the result carries the old id. No old version means the payload and
     * tracked object are inserted directly. The declared IOException and LicenseException are left
     * to the caller.
     */
    public CttObjectSynchronizationResult syncTpmObject(@Header("agent") Agent agent, @Body ObjectVersionsPair newAndOldObjectState, ProductLicense productLicense) throws IOException, LicenseException {
        TrackedObject oldState = newAndOldObjectState.getOldVersionObject();
        TrackedObject newState = newAndOldObjectState.getNewVersionObject();
        // A null old side means prepareTpmObjectsForSync found no registered version with the same
        // agent id and external id.
        if (oldState != null) {
            // The old payload is loaded scoped to the old object's organization; its hash comes
            // from the deserialized additional data, not from the payload bytes.
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldState.getPayloadId(), oldState.getOrganizationId());
            // Example: old hash "h1", new hash "h1", old not deleted gives the unchanged result.
            // With "h1" against "h2", with either hash null, or with the old version deleted, the
            // else branch runs, so a deleted object reappearing remotely is always versioned again
            // even with identical content.
            if (compareVersionsWhileSync(
                    lastRegisteredObjectVersionPayload.getDeserializedAdditionalData().getPayloadHash(),
                    newState.getPayloadEntry().getDeserializedAdditionalData().getPayloadHash()
            ) && !oldState.isDeleted()) {
                // Nothing is persisted on this path; the group id comes from the existing old
                // version and no previous-version id is reported.
                return new CttObjectSynchronizationResult(
                        newState.getId(), null, newState.getName(), newState.getObjectType(), oldState.getGroupId(), false, true, false
                );
            } else {
                log.debug("Creating new version for {} {}", newState.getObjectType().getTitle(), newState.getName());
                // Storing the new version and updating the old one are left entirely to the
                // version management service, which receives the license for its own checks.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(oldState, newState,
                        newState.getPayloadEntry(), null, productLicense, true);
                // Unlike the unchanged case, the old version's id is reported alongside the new
                // one.
                return new CttObjectSynchronizationResult(
                        newState.getId(), oldState.getId(), newState.getName(), newState.getObjectType(), oldState.getGroupId(), false, false, false
                );
            }
        } else {
            log.debug("Last version not found for {} {}", newState.getObjectType().getTitle(), newState.getName());
            // The payload is compressed, then inserted before the tracked object. Its in-memory
            // bytes are cleared only after that insert, so the stored blob keeps its content and
            // the tracked object is inserted without carrying the bytes.
            newState.getPayloadEntry().compress();
            blobStoreEntryDao.insert(newState.getPayloadEntry());
            newState.getPayloadEntry().clearPayload();
            trackedObjectDao.insert(newState);
            // With no predecessor, the group id comes from the new state itself.
            return new CttObjectSynchronizationResult(
                    newState.getId(), null, newState.getName(), newState.getObjectType(), newState.getGroupId(), true, false, false
            );
        }
    }

    /**
     * Queries all agreements with connection properties taken from the agent and names each
     * tracked object after the agreement's description. Any exception from the query, the factory
     * or marshalling is wrapped in ApplicationException, so one failing object aborts the whole
     * list. An empty query result yields an empty list.
     */
    private List<ObjectVersionsPair> syncAgreements(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMAgreement> objects = piTpmAgreementClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMAgreement object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_AGREEMENT, object.getDescription(), serializeTPMObject(object));
                // Looks up the predecessor with the same agent-then-external-id key used for the
                // map; a miss puts null on the old side of the pair.
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMAgreements: " + ex.getMessage(), ex);
        }

    }

    /**
     * Same flow as syncAgreements, for certificate profiles named by their profile name.
     */
    private List<ObjectVersionsPair> syncCProfiles(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMCertificateProfile> objects = certificateProfileClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMCertificateProfile object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_CPROFILE, object.getProfileName(), serializeTPMObject(object));
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMCertificateProfiles: " + ex.getMessage(), ex);
        }

    }

    /**
     * Same flow as syncAgreements, for code lists named by their code list name.
     */
    private List<ObjectVersionsPair> syncCodelists(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMCodelist> objects = codelistClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMCodelist object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_CODELIST, object.getCodelistName(), serializeTPMObject(object));
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMCodelists: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same flow as syncAgreements, for functional profiles named by their functional profile name.
     */
    private List<ObjectVersionsPair> syncFProfiles(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMFunctionalProfile> objects = functionalProfileClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMFunctionalProfile object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_FPROFILE, object.getFunctionalProfileName(), serializeTPMObject(object));
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMFunctionalProfiles: " + ex.getMessage(), ex);
        }

    }

    /**
     * Same flow as syncAgreements, for partners named by their partner name.
     */
    private List<ObjectVersionsPair> syncPartners(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMPartner> objects = partnerClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMPartner object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_PARTNER, object.getPartnerName(), serializeTPMObject(object));
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMPartners: " + ex.getMessage(), ex);
        }

    }

    /**
     * Same flow as syncAgreements, for templates named by their template name.
     */
    private List<ObjectVersionsPair> syncTemplates(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMTemplate> objects = templateClient.query(extractConnectionPropertiesFromAgent(agent));
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMTemplate object : objects) {
                TrackedObject trackedObject =
                        PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_TEMPLATE, object.getTemplateName(), serializeTPMObject(object));
                preparedObjects.add(new ObjectVersionsPair(trackedObject, lastRegisteredVersionsMap.get(HashBuilder.init()
                        .append(trackedObject.getAgentId())
                        .append(trackedObject.getExternalId())
                        .build())));
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMTemplates: " + ex.getMessage(), ex);
        }

    }


    /**
     * Marshals an agreement into a fresh in-memory buffer and returns its bytes. The JAXBElement
     * supplies the root element, whose namespace and local name match the class name. Changing
     * either changes the stored XML for every agreement from then on. A marshalling failure
     * propagates and is wrapped by the calling sync method.
     */
    private byte[] serializeTPMObject(TPMAgreement lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMAgreement"), TPMAgreement.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            // A failure while closing is only logged, so it never replaces the result or an
            // exception already thrown by marshal.
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same as the agreement overload, with root element local name "TPMCertificateProfile".
     */
    private byte[] serializeTPMObject(TPMCertificateProfile lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMCertificateProfile"), TPMCertificateProfile.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same as the agreement overload, with root element local name "TPMCodelist".
     */
    private byte[] serializeTPMObject(TPMCodelist lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMCodelist"), TPMCodelist.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same as the agreement overload, with root element local name "TPMFunctionalProfile".
     */
    private byte[] serializeTPMObject(TPMFunctionalProfile lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMFunctionalProfile"), TPMFunctionalProfile.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same as the agreement overload, with root element local name "TPMPartner".
     */
    private byte[] serializeTPMObject(TPMPartner lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMPartner"), TPMPartner.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same as the agreement overload, with root element local name "TPMTemplate".
     */
    private byte[] serializeTPMObject(TPMTemplate lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                    new JAXBElement<>(new QName("http://sap.com/aii/b2b/tpm/api/", "TPMTemplate"), TPMTemplate.class, lastTpmState),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Reports equality only when both hashes are present. Example: ("a","a") gives true, ("a","b")
     * gives false, and (null,null) also gives false, so a missing hash on either side always leads
     * syncTpmObject to create a new version.
     */
    private boolean compareVersionsWhileSync(
            String lastRegisteredTpmObjectVersionPayloadHash, String currentTpmObjectVersionPayloadHash
    ) {
        return lastRegisteredTpmObjectVersionPayloadHash != null
                && currentTpmObjectVersionPayloadHash != null
                && lastRegisteredTpmObjectVersionPayloadHash.equals(currentTpmObjectVersionPayloadHash);
    }

    /**
     * Removes, in place, the first object in the list whose name equals the given name and reports
     * whether one was removed. Later objects with the same name stay in the list. A null name
     * returns false without touching the list. The list must support Iterator.remove.
     */
    private boolean findAndDeleteTrackedObjectsFromCollectionByName(List<TrackedObject> objects, String name) {
        if (name == null) {
            return false;
        }
        Iterator<TrackedObject> trackedObjectIterator = objects.iterator();
        while (trackedObjectIterator.hasNext()) {
            // name is known to be non-null here, so calling equals on it tolerates objects whose
            // own name is null.
            if (name.equals(trackedObjectIterator.next().getName())) {
                trackedObjectIterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps in the list only objects whose name occurs once, and records repeated names as not
     * synchronized. Example for names A, A, A: the first A is added, giving [A]. The second
     * removes it and records A. The third returns early because A is already recorded, so no A
     * remains in the list.
     */
    private void findDuplicate(CttSynchronizationResultItem result, List<TrackedObject> preparedObjects, TrackedObject tpmObject) {
        // Once a name is recorded, every further object with it is ignored; without this check a
        // third occurrence would be added back to the list.
        if (result.getNonSyncObjectNames().contains(tpmObject.getName())) {
            return;
        }
        // A removal means an earlier object with this name was already listed, so neither it nor
        // the current object is kept.
        boolean delete = findAndDeleteTrackedObjectsFromCollectionByName(preparedObjects, tpmObject.getName());
        if (delete) {
            result.addNonSyncObject(tpmObject.getName());
        } else {
            preparedObjects.add(tpmObject);
        }
    }
}
