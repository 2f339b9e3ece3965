/*
 * Request body for the overview: the migrated composite landscape and an optional target one,
 * where a blank target id means no comparison.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Selects the composite landscape whose objects are migrated and the one they are migrated to.
 */
@Getter
@Setter
@ToString
public class GetMigrationOverviewRequest {

    private String migrationCompositeLandscapeId;

    private String targetCompositeLandscapeId;
}
