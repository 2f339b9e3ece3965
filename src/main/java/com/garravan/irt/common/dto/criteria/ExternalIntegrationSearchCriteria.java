/*
 * Criteria for an organization's external integrations, narrowed by integration type and an id
 * list, both null until set through setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegrationSearchCriteria extends AbstractEntitySearchCriteria {

    private ExternalIntegrationType integrationType;

    private List<String> externalIntegrationIds;

    public ExternalIntegrationSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
