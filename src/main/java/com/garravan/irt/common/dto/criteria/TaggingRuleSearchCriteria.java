/*
 * Holds the conditions for searching the tagging rules of one organization. The platform list and
 * the flag are set after construction, and the flag stays false unless it is set.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A null list means no condition; initAgents loads the agents of the found rules.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TaggingRuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<Platform> platforms;
    private boolean initAgents;

    public TaggingRuleSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
