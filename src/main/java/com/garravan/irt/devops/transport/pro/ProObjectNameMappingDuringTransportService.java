package com.garravan.irt.devops.transport.pro;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The names an object gets on the systems of a landscape during a transport.
 */
@Service
public class ProObjectNameMappingDuringTransportService {

    /**
     * Landscape item id to object name: the source system keeps the object's name, each next system
     * gets what the landscape's object name mapping rules make of the previous one's name.
     */
    public Map<String, String> determineObjectMappingPerLandscapeItemIdUsingObjectNameMappingsOrCurrentTransportConfiguration(
        Landscape landscape, TrackedObject trackedObject, boolean batchMode) {
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        Map<String, String> landscapeItemIdToObjectName = new HashMap<>();
        TrackedObject named = new TrackedObject();
        named.setName(trackedObject.getName());
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            landscapeItemIdToObjectName.put(landscapeItem.getId(), named.getName());
            named.setName(rules == null ? named.getName() : rules.getTargetTechnicalName(named));
        }
        return landscapeItemIdToObjectName;
    }
}
