package com.garravan.irt.common.model.ctt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Is used for information about tracked object type
 */
@Getter
@AllArgsConstructor
public class TrackedObjectTypeShortInfo {

    /**
     * Fixed at construction, since only getters are generated.
     */
    private String name;
    private String title;
    private String registryTypeName;
}
