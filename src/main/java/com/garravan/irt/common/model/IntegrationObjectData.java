/*
 * Holds the organization id and title shared by every platform's integration object data;
 * subclasses add the rest.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Platform data of an integration object; CpiIntegrationObjectData and ProIntegrationObjectData
 * extend it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class IntegrationObjectData extends AbstractEntity {

    private String organizationId;
    private String title;
}
