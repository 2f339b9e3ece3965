/*
 * Lombok builds the constructor from the final title field; getTitle returns the setting value,
 * such as "on-premise".
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where the program runs; the title is the value of the irt.deployment-type setting.
 */
@Getter
@RequiredArgsConstructor
public enum DeploymentType {
    ON_PREMISE("on-premise"),
    CLOUD("cloud");

    private final String title;
}
