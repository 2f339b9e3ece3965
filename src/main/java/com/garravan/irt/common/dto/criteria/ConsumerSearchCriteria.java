/*
 * Consumer filters by agent id and name on top of the organization, set through setters after
 * construction.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filters for consumers of an organization; unset fields do not filter.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ConsumerSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private String name;

    public ConsumerSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
