/*
 * Mutable list of B2B overview rows with migrated and not-migrated operation mapping counts held
 * as separate fields, not computed from the list.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BMigrationOverviewResponse {

    private List<B2BMigrationOverviewItem> b2bMigrationOverviewItems;

    private int migratedOperationMappingsCount;

    private int notMigratedOperationMappingsCount;
}
