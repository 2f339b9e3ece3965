package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * How repeated elements of an object's payload are matched between two versions, by object type.
 */
public final class CollectionItemIdentificationRulesFactory {

    private CollectionItemIdentificationRulesFactory() {
    }

    /**
     * Value mappings match their entries by agency and identifier, externalized parameters by key;
     * other types compare repeated elements in their order.
     */
    public static List<CollectionItemIdentificationRule> createForType(TrackedObjectType objectType) {
        List<CollectionItemIdentificationRule> rules = new ArrayList<>();
        if (objectType == TrackedObjectType.VALUE_MAPPING) {
            rules.add(new CollectionItemIdentificationRule("/vm/group/entry", List.of("agency", "schema")));
        } else if (objectType == TrackedObjectType.CPI_IFLOW) {
            rules.add(new CollectionItemIdentificationRule("/definitions/collaboration/extensionElements/property", List.of("key")));
        }
        return rules;
    }
}
