/*
 * Carries only the inherited organization id; it adds no fields, getters or equality of its own.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.ToString;

/**
 * Selects the comparison settings of one organization.
 */
@ToString(callSuper = true)
public class ComparisonSettingsSearchCriteria extends AbstractEntitySearchCriteria {

    public ComparisonSettingsSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
