/*
 * Holds the user's choice for one scenario: the target iFlow's names and options, or its
 * exclusion.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The iFlow one PI scenario is migrated into, or excluded from the migration.
 */
@Getter
@Setter
@ToString
public class IFlowMigrationData implements Serializable {

    private String iflowTechnicalName;

    private String iflowDisplayedName;

    /**
     * When set, the scenario isn't migrated and the names and options are not expected to matter.
     */
    private boolean excluded;

    private MigrationOptions migrationOptions;
}
