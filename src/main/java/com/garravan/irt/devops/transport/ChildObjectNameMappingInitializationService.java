/*
 * Builds the name mappings of a tracked object's direct child objects for a landscape. Only parent
 * types listed in the static table get any mappings. For those parents, the first-level children
 * are fetched and filtered to the child types allowed for that parent type. Each kept child gets a
 * map from landscape item id to the object name it should carry there, as determined by
 * ProObjectNameMappingDuringTransportService.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ChildObjectNameMapping;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.pro.ProObjectNameMappingDuringTransportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static org.apache.commons.collections4.SetUtils.hashSet;

@Service
@Slf4j
public class ChildObjectNameMappingInitializationService {

    /**
     * Maps a parent object type to the child types whose names are mapped. It is filled once in
     * the static block and only read afterwards. A parent type that is not a key yields no child
     * mappings at all.
     */
    private static final Map<TrackedObjectType, Set<TrackedObjectType>> SUPPORTED_CHILD_OBJECT_TYPES = new HashMap<>();

    private final TrackedObjectSearchService trackedObjectSearchService;

    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ChildObjectNameMappingInitializationService(
            TrackedObjectSearchService trackedObjectSearchService,
            ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    static {
        // ICO and agreement parents map only SYSTEM, COMPONENT and CHANNEL children. SCENARIO
        // additionally includes PARTY, both agreement types and ICO.
        SUPPORTED_CHILD_OBJECT_TYPES.put(TrackedObjectType.ICO, hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL));
        SUPPORTED_CHILD_OBJECT_TYPES.put(TrackedObjectType.SENDER_AGREEMENT, hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL));
        SUPPORTED_CHILD_OBJECT_TYPES.put(TrackedObjectType.RECEIVER_AGREEMENT, hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL));
        SUPPORTED_CHILD_OBJECT_TYPES.put(
                TrackedObjectType.SCENARIO,
                hashSet(
                        TrackedObjectType.PARTY,
                        TrackedObjectType.SYSTEM,
                        TrackedObjectType.COMPONENT,
                        TrackedObjectType.CHANNEL,
                        TrackedObjectType.SENDER_AGREEMENT,
                        TrackedObjectType.RECEIVER_AGREEMENT,
                        TrackedObjectType.ICO
                )
        );
    }

    public List<ChildObjectNameMapping> initializeChildObjectNameMapping(TrackedObject sourceTrackedObject, Landscape landscape, boolean batchMode) {
        // Unsupported parent types return an empty mutable list without querying for child
        // objects.
        if (!SUPPORTED_CHILD_OBJECT_TYPES.containsKey(sourceTrackedObject.getObjectType())) {
            return new ArrayList<>();
        }

        // Children are fetched by the parent's agent id, object id and organization. For example,
        // an ICO parent with a CHANNEL child and a PARTY child keeps only the CHANNEL, since PARTY
        // is allowed only under SCENARIO.
        return trackedObjectSearchService.getChildObjects1stLevel(
                        sourceTrackedObject.getAgentId(),
                        sourceTrackedObject.getId(),
                        sourceTrackedObject.getOrganizationId(),
                        batchMode
                ).stream()
                .filter(childObject -> SUPPORTED_CHILD_OBJECT_TYPES.get(sourceTrackedObject.getObjectType()).contains(childObject.getObjectType()))
                .map(childObject -> {
                            // Each kept child's per-landscape names are resolved separately, so
                            // one lookup call is made per child, with batchMode passed through.
                            Map<String, String> landscapeItemIdToObjectNameMap = proObjectNameMappingDuringTransportService
                                    .determineObjectMappingPerLandscapeItemIdUsingObjectNameMappingsOrCurrentTransportConfiguration(
                                            landscape,
                                            childObject,
                                            batchMode
                                    );

                            // The mapping records the child's type and source name next to its
                            // landscape map. Results keep the order in which the search service
                            // returned the children.
                            return ChildObjectNameMapping.builder()
                                    .objectType(childObject.getObjectType())
                                    .sourceObjectName(childObject.getName())
                                    .landscapeItemIdToObjectName(landscapeItemIdToObjectNameMap)
                                    .build();

                        }
                ).collect(Collectors.toList());
    }
}
