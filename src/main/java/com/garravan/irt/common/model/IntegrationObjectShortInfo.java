/*
 * Summarizes an integration object for listings by passing its id and title to the parent
 * short-info type, then copying the agent ids, object type, test-case count and deleted flag.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class IntegrationObjectShortInfo extends GeneralShortInfo {

    private String agentId;
    private String agentSystemId;
    private IntegrationObjectType objectType;
    /**
     * Filled from the object's agent test-case count when built from an integration object.
     */
    private int testCasesCount;
    private boolean deleted;

    public IntegrationObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject.getId(), integrationObject.getTitle());
        this.agentId = integrationObject.getAgentId();
        this.agentSystemId = integrationObject.getAgentSystemId();
        this.objectType = integrationObject.getObjectType();
        this.testCasesCount = integrationObject.getAgentTestCasesCount();
        this.deleted = integrationObject.isDeleted();
    }
}
