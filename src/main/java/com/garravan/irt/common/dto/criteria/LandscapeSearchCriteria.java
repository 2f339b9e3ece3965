/*
 * Holds the conditions for searching the landscapes of one organization, which is passed on to the
 * base class. An instance comes either from the one-argument constructor plus setters or from
 * builder(organizationId). The Lombok toBuilder() copies an existing instance into a new builder,
 * so a variant can be made without changing the original.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class LandscapeSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> landscapeIds;
    private String name;
    // landscapes with at least one item on this agent
    private String agentId;
    // true: only landscapes that belong to a composite landscape
    private boolean compositeLandscapeIdIsNotEmpty;
    // loads the agents of the landscape items too
    private boolean initAgentProperties;

    public LandscapeSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(organizationId), so every built instance has its organization.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public LandscapeSearchCriteria(
        String organizationId,
        List<String> landscapeIds,
        String name,
        String agentId,
        boolean compositeLandscapeIdIsNotEmpty,
        boolean initAgentProperties
    ) {
        super(organizationId);
        this.landscapeIds = landscapeIds;
        this.name = name;
        this.agentId = agentId;
        this.compositeLandscapeIdIsNotEmpty = compositeLandscapeIdIsNotEmpty;
        this.initAgentProperties = initAgentProperties;
    }

    /**
     * Presets the organization on the Lombok builder; calling organizationId again on the returned
     * builder replaces it. The two flags stay false unless they are set on the builder.
     */
    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
