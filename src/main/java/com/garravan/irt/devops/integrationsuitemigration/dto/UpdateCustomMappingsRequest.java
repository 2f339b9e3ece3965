/*
 * Request body for updateCustomMappings: the migrated composite landscape and a list of
 * source-to-target name pairs, applied in list order.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The names objects of the migrated landscape get on the target system, one custom mapping each.
 */
@Getter
@Setter
@ToString
public class UpdateCustomMappingsRequest {

    private String migrationCompositeLandscapeId;

    private List<CustomMapping> customMappings = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CustomMapping {
        private String sourceTechnicalName;
        /**
         * A blank value removes the custom mapping for sourceTechnicalName instead of replacing
         * it, and a blank source name makes the whole request fail.
         */
        private String newTargetTechnicalName;
    }
}
