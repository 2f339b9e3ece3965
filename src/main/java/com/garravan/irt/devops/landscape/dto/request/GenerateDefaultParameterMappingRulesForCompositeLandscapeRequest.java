/*
 * Request body that lists a composite landscape's systems so default parameter mapping rules can
 * be generated for them; the list starts empty and is never null unless a setter sets it so.
 */
package com.garravan.irt.devops.landscape.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The system descriptions of a composite landscape in transport order, e.g. DEV, QA, PRD.
 */
@Getter
@Setter
@ToString
public class GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest {

    private List<String> systemDescriptions = new ArrayList<>();
}
