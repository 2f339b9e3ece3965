/*
 * Filters for the agents of an organization, made either through builder(organizationId) or with
 * the plain constructor and setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AgentSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;

    private List<String> agentSystemIds;

    private List<Platform> platforms;

    private String sapPassportCertificateId;

    public AgentSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(organizationId), so every built instance has its organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public AgentSearchCriteria(
        String organizationId,
        List<String> agentIds,
        List<String> agentSystemIds,
        List<Platform> platforms,
        String sapPassportCertificateId
    ) {
        // The organization goes to the base class first; the other arguments are stored as given,
        // nulls included.
        super(organizationId);
        this.agentIds = agentIds;
        this.agentSystemIds = agentSystemIds;
        this.platforms = platforms;
        this.sapPassportCertificateId = sapPassportCertificateId;
    }

    /**
     * Starts a builder with the organization already set:
     * builder(orgId).platforms(List.of(p)).build() gives criteria for that organization with a
     * platform list. TaggingRuleDataExchangeService builds one with only the organization set.
     */
    public static AgentSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder()
            .organizationId(organizationId);
    }
}
