package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filters for alerts of an organization; unset fields do not filter.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private String testRunId;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
