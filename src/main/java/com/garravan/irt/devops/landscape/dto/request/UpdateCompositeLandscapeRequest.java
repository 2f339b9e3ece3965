/*
 * Reuses every field of the create request and adds the id of the landscape to change; callSuper
 * makes toString print the inherited fields too.
 */
package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The settings of a composite landscape anew; its systems, platform and binary flag stay as they
 * were created. The id is the one of the path.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateCompositeLandscapeRequest extends CreateCompositeLandscapeRequest {

    private String compositeLandscapeId;
}
