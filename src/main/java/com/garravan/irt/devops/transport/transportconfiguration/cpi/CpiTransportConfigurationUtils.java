/*
 * Works out the technical name an object gets on a target system from the landscape's common
 * object name mapping rules; a static helper with no state.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

/**
 * Names of Cloud Integration objects on the target systems of a landscape.
 */
public final class CpiTransportConfigurationUtils {

    private CpiTransportConfigurationUtils() {
    }

    /**
     * The name the landscape's object name mapping rules give the object on the target systems;
     * packages keep their technical name, as the transport creates them.
     */
    public static String createNewTechnicalName(String sourceName, LandscapeItem targetLandscapeItem, TrackedObjectType objectType, Landscape landscape) {
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        // Each of three cases returns the source name unchanged: a package, a landscape without
        // mapping rules, or no target landscape item; any other object type with rules goes
        // through them.
        if (objectType == TrackedObjectType.PACKAGE || rules == null || targetLandscapeItem == null) {
            return sourceName;
        }
        // Only the name is set, so the rules see the source name and nothing else of the object.
        TrackedObject named = new TrackedObject();
        named.setName(sourceName);
        return rules.getTargetTechnicalName(named);
    }
}
