/*
 * Search filter for composite landscapes with Lombok accessors; a null name or platform is an
 * unset criterion, and includeArchived is false unless it is set, since a boolean cannot be
 * absent.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.enumeration.Platform;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * All criteria are optional: a part of the name (any case), the platform, and whether archived
 * composite landscapes are shown too.
 */
@Getter
@Setter
@ToString
public class SearchCompositeLandscapesRequest {

    private String name;
    private Platform platform;
    private boolean includeArchived;
}
