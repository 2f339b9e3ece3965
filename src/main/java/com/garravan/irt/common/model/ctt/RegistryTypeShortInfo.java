package com.garravan.irt.common.model.ctt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Is used for information about registry type
 */
@Getter
@AllArgsConstructor
public class RegistryTypeShortInfo {

    /**
     * Both values are fixed at construction, since no setters are generated.
     */
    private String name;
    private String title;
}
