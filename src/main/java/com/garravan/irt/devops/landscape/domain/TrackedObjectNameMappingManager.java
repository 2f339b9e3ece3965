/*
 * Builds a table of objects for a composite landscape, with one row per object on the first system
 * and one column per system along the chain. First it flattens the ordered landscapes into a list
 * of systems, with the mapping rules of each hop. Next it loads the latest, not deleted objects of
 * the allowed types for each system into lookup maps. Finally it walks each source object's name
 * through the rules to find its counterpart on each following system.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Follows the objects of the first system of a composite landscape along its systems: on each next
 * system the object carries the name that the object name mapping rules of the landscape give.
 */
@DomainService
@RequiredArgsConstructor
public class TrackedObjectNameMappingManager {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * One entry per transportable object of the first system (the latest, not deleted versions),
     * each with one info per system in transport order; an info of a system where the object does
     * not exist has no group id.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> getExistentObjectsAcrossTheBranchOfCompositeLandscape(
        CompositeLandscape compositeLandscape, boolean includePartnerDirectoryObjects, String organizationId, boolean batchMode) {
        List<LandscapeItem> systems = new ArrayList<>();
        List<ParameterMappingRules> rulesOfHops = new ArrayList<>();
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            List<LandscapeItem> items = landscape.getLandscapeItems();
            // Every landscape after the first skips its first item, taken to be the previous
            // landscape's last system, so [S1, S2] and [S2, S3] give [S1, S2, S3]; while systems
            // is still empty, items are taken from index 0.
            for (int index = systems.isEmpty() ? 0 : 1; index < items.size(); index++) {
                systems.add(items.get(index));
                // Each system after the first adds the rules of the landscape that reached it, so
                // rulesOfHops.get(i - 1) belongs to the hop into system i.
                if (systems.size() > 1) {
                    rulesOfHops.add(landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules());
                }
            }
        }
        if (systems.isEmpty()) {
            return new ArrayList<>();
        }
        Set<TrackedObjectType> types = compositeLandscape.getPlatform() == Platform.API_MANAGEMENT
            ? TrackedObjectType.getApiManagementTypesAllowedForTransport()
            : TrackedObjectType.getCpiTypesAllowedForTransport();
        // Partner directory types are added only for CPI composite landscapes.
        if (includePartnerDirectoryObjects && compositeLandscape.getPlatform() == Platform.CPI) {
            types.addAll(TrackedObjectType.getPartnerDirectoryObjectTypes());
        }
        List<Map<String, TrackedObject>> objectsPerSystem = new ArrayList<>();
        for (LandscapeItem system : systems) {
            // Keys join type and name, so objects of different types with the same name stay
            // apart; a later object with the same key replaces an earlier one.
            Map<String, TrackedObject> keyToObject = new HashMap<>();
            trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                    .agentId(system.getAgentId())
                    .objectTypes(new ArrayList<>(types))
                    .isLastObjects(true)
                    .isDeleted(false)
                    .build(),
                batchMode
            ).forEach(trackedObject -> keyToObject.put(key(trackedObject.getObjectType(), trackedObject.getName()), trackedObject));
            objectsPerSystem.add(keyToObject);
        }

        List<ObjectAcrossTheBranchOfCompositeLandscape> result = new ArrayList<>();
        // Only objects of the first system start rows, so an object that exists only on a later
        // system has no row; row order follows HashMap iteration.
        for (TrackedObject sourceObject : objectsPerSystem.get(0).values()) {
            TrackedObjectShortInfo[] infos = new TrackedObjectShortInfo[systems.size()];
            infos[0] = toShortInfo(sourceObject);
            String name = sourceObject.getName();
            for (int index = 1; index < systems.size(); index++) {
                // The rules read the name from a TrackedObject, so a bare object carries the
                // current name. Mapping is chained, each hop applied to the previous hop's result,
                // e.g. A to A_QA, then A_QA to A_PRD.
                TrackedObject named = new TrackedObject();
                named.setName(name);
                ParameterMappingRules rules = rulesOfHops.get(index - 1);
                // A hop without rules keeps the name unchanged.
                name = rules == null ? name : rules.getTargetTechnicalName(named);
                TrackedObject targetObject = objectsPerSystem.get(index).get(key(sourceObject.getObjectType(), name));
                // A missing counterpart gets an info built only from the mapped name, the system's
                // agent and the type, so it has no id or group id.
                infos[index] = targetObject != null
                    ? toShortInfo(targetObject)
                    : TrackedObjectShortInfo.builder().name(name).agentId(systems.get(index).getAgentId()).trackedObjectType(sourceObject.getObjectType()).build();
            }
            result.add(new ObjectAcrossTheBranchOfCompositeLandscape(infos));
        }
        return result;
    }

    private static String key(TrackedObjectType type, String name) {
        // The type's string form and the name joined by a bar; both the map keys and the lookups
        // use this method, so they always agree.
        return type + "|" + name;
    }

    private static TrackedObjectShortInfo toShortInfo(TrackedObject trackedObject) {
        return TrackedObjectShortInfo.builder()
            .id(trackedObject.getId())
            .name(trackedObject.getName())
            .displayedName(trackedObject.getDisplayedName())
            .agentId(trackedObject.getAgentId())
            .trackedObjectType(trackedObject.getObjectType())
            .swcName(trackedObject.getSwcName())
            .groupId(trackedObject.getGroupId())
            .version(trackedObject.getVersion())
            .build();
    }
}
