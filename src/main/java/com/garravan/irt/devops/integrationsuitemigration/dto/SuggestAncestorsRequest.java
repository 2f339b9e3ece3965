/*
 * Request body carrying iFlow names. The list starts empty rather than null, so an omitted list
 * reads as no names.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Names of iFlows whose existing versions are suggested as ancestors of migrated ones.
 */
@Getter
@Setter
@ToString
public class SuggestAncestorsRequest {

    private List<String> trackedObjectNames = new ArrayList<>();
}
