/*
 * Turns an organization's stored settings, each a name with a text value, into a map in which
 * Boolean-looking values become real Booleans. The Lombok annotations supply the accessors and
 * both constructors.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named setting of an organization, stored as text.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Property implements Serializable {

    private String organizationId;
    private String name;
    private String value;

    /**
     * Maps property names to values; "true" and "false" (any case) become Booleans, every other
     * value stays a String.
     */
    public static Map<String, Object> toObjectMap(List<Property> properties) {
        // The map keeps the order of the list. A repeated name keeps its first position but takes
        // the last value.
        Map<String, Object> propertyMap = new LinkedHashMap<>();
        if (properties != null) {
            for (Property property : properties) {
                String value = property.getValue();
                // A null value matches neither literal, so it is put as null. "TRUE" becomes
                // Boolean.TRUE, while "yes" or "1" stay Strings.
                boolean isBoolean = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                propertyMap.put(property.getName(), isBoolean ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return propertyMap;
    }
}
