/*
 * Holds one namespaced message property. Lombok's equals and hashCode compare namespace, name and
 * value but not inherited state, so equal records from different entities match.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A record of the dynamic configuration of a PI message.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class DynamicProperty extends AbstractMessageProperty {

    private String namespace;
    private String name;
    private String value;

    /**
     * "namespace/name", the key message properties are compared and ignored by.
     */
    @Override
    @JsonIgnore
    public String getQualifiedName() {
        // Computed on each call and kept out of JSON; plain concatenation prints a null part as
        // "null", e.g. a null namespace with name "Id" gives "null/Id".
        return namespace + "/" + name;
    }
}
