/*
 * Request body naming the migrated composite landscape, whose last landscape supplies the name
 * rules, and the tracked object ids to preview.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The tracked objects of the migrated landscape whose names on the target are asked for.
 */
@Getter
@Setter
@ToString
public class GetCustomMappingDataListRequest {

    private String migrationCompositeLandscapeId;

    private List<String> trackedObjectIds = new ArrayList<>();
}
