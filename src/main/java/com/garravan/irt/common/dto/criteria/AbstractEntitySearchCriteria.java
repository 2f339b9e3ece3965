/*
 * Holds the organization id that every concrete criteria class passes up through this constructor;
 * equals and hashCode here compare that id.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the entity search criteria: every search is scoped to one organization.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractEntitySearchCriteria {

    protected String organizationId;

    protected AbstractEntitySearchCriteria(String organizationId) {
        this.organizationId = organizationId;
    }
}
