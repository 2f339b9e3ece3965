/*
 * Turns the partners held in a partner directory into pairs of new and last registered
 * tracked-object versions for synchronization. The public method fetches the agent's partners
 * through the retriever and keeps those whose pid is in the requested name set, or all of them
 * when that set is null or empty. It then hands them to a loop that builds one tracked object and
 * one pair per partner. Pairing looks up and removes the matching entry from the last registered
 * versions map, so after a call that map holds only entries that no retrieved partner matched.
 */
package com.garravan.irt.changetracking.synchronization.partnerdirectory;

import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.irt.changetracking.synchronization.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.partnerdirectory.dto.VersionsPairCreationRequest;
import com.garravan.irt.changetracking.synchronization.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerVersionsPairCreator implements VersionsPairCreator {

    private final PartnerDirectoryRetriever partnerDirectoryRetriever;

    @Override
    public List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versionsPairCreationRequest) {
        log.debug("#createObjectVersionsPairs: versioningContext={}", versionsPairCreationRequest);
        Set<String> objectNamesToSynchronize = versionsPairCreationRequest.getObjectNamesToSynchronize();
        // A null or empty name set turns filtering off; for example, names {"A"} keeps only
        // partners whose pid is "A", while an empty set keeps every partner.
        boolean noFilter = CollectionUtils.isEmpty(objectNamesToSynchronize);

        List<Partner> partners = partnerDirectoryRetriever
            .retrievePartners(versionsPairCreationRequest.getAgent())
            .stream()
            .filter(partner -> noFilter || objectNamesToSynchronize.contains(partner.getPid()))
            .collect(Collectors.toList());

        return createObjectVersionsPairs(partners, versionsPairCreationRequest.getLastRegisteredVersionsMap(), versionsPairCreationRequest.getAgent());
    }

    private List<ObjectVersionsPair> createObjectVersionsPairs(
        List<Partner> partners,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Agent agent
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        for (Partner partner : partners) {
            // Each partner becomes a tracked object built for this agent, and its name is the key
            // used for the lookup in the last registered versions map.
            TrackedObject newTrackedObjectVersion = PartnerDirectoryTrackedObjectsFactory.createPartnerTrackedObject(partner, agent);

            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);

            cttPreparedTrackedObjects.add(objectVersionsPair);
        }

        return cttPreparedTrackedObjects;
    }

    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        // Removing the match rather than just reading it is what leaves the map holding only names
        // that no retrieved partner produced.
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // A previous version marked deleted gives type OBJECT_IS_UPDATED; when a previous
            // version exists and is not deleted, no type is set here, so the pair keeps whatever
            // default ObjectVersionsPair gives it.
            if (lastRegisteredVersion.isDeleted()) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            // With no previous version under this name, the pair carries only the new version and
            // is typed OBJECT_IS_CREATED.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }
}
