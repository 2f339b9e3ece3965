/*
 * Holds the criteria for looking up integration object monitors. The organization id goes to the
 * parent constructor, and an optional id list and agent id are exposed through Lombok-generated
 * accessors. A static helper builds a new instance from an existing one.
 */
package com.garravan.irt.monitoring.dto;

import com.garravan.irt.common.dto.criteria.AbstractEntitySearchCriteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class IntegrationObjectMonitorSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ids;
    private String agentId;

    public IntegrationObjectMonitorSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Builds a new criteria object from the old one's organization id, agent id and ids. The
     * Lombok setter stores the same ids list reference, so changing that list through either
     * object is visible in both.
     */
    public static IntegrationObjectMonitorSearchCriteria copyIntegrationObjectMonitorSearchCriteria(IntegrationObjectMonitorSearchCriteria oldIntegrationObjectMonitorSearchCriteria) {
        IntegrationObjectMonitorSearchCriteria newIntegrationObjectMonitorSearchCriteria =
            new IntegrationObjectMonitorSearchCriteria(oldIntegrationObjectMonitorSearchCriteria.getOrganizationId());
        newIntegrationObjectMonitorSearchCriteria.setAgentId(oldIntegrationObjectMonitorSearchCriteria.getAgentId());
        newIntegrationObjectMonitorSearchCriteria.setIds(oldIntegrationObjectMonitorSearchCriteria.getIds());
        return newIntegrationObjectMonitorSearchCriteria;
    }
}
