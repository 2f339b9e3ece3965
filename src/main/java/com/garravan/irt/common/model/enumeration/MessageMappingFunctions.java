/*
 * Mapping functions with a deprecation flag, plus a check that lets saved rules keep deprecated
 * functions while blocking them in new rules.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.List;

import lombok.Getter;

/**
 * Functions a message mapping rule can use. Deprecated ones are kept for rules that already use
 * them, but no new rule may use them.
 */
@Getter
public enum MessageMappingFunctions {
    VALUE_OF(false),
    CONSTANT(false),
    CONCAT(false),
    SUBSTRING(false),
    REPLACE(false),
    CURRENT_DATE(false),
    TIMESTAMP(true);

    private final boolean deprecated;

    MessageMappingFunctions(boolean deprecated) {
        this.deprecated = deprecated;
    }

    /**
     * False when a new list holds a rule with a deprecated function that is not already among the
     * existing rules; null lists count as empty.
     */
    public static boolean validateMessageMappingObjects(List<MessageMappingObject> existingObjects, List<MessageMappingObject> newObjects) {
        if (newObjects == null) {
            return true;
        }
        // Only rules whose function is deprecated are checked, using contains against the existing
        // list. A new TIMESTAMP rule passes only if an equal rule is already there, and none
        // passes when existingObjects is null.
        return newObjects.stream()
            .filter(object -> object.getFunction() != null && object.getFunction().isDeprecated())
            .allMatch(object -> existingObjects != null && existingObjects.contains(object));
    }
}
