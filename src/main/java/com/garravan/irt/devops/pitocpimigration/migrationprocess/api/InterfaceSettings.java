/*
 * Describes one receiver interface as the user reviews it before migration, and is matched between
 * requests by name and mapping.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver interface of a receiver: its routing condition (extracted, and in PI's form), its
 * operation mapping and whether it is migrated.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceSettings implements Serializable {

    private String name;

    private String condition;

    private String piFormOfCondition;

    private String mapping;

    private boolean excluded;

    /**
     * Set when the interface is migrated into an iFlow of its own.
     */
    private IFlowMigrationData iflowMigrationData;

    /**
     * Interfaces of a receiver are matched by name and mapping: "SI_Order|urn:a" with mapping
     * "OM|urn:a" gives "SI_Order|urn:a#OM|urn:a".
     */
    public String getNameAndMappingKey() {
        // String concatenation turns a null name or mapping into "null", so interfaces without a
        // mapping still get a stable key such as "SI_Order|urn:a#null".
        return name + "#" + mapping;
    }
}
