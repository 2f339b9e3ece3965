/*
 * Holds the integrated configurations to save again, the change list they go into and the agent
 * whose directory is called; the list field is final but its contents are not, which lets the
 * factory fill an empty request.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The integrated configurations saved in a change list of an agent's directory whose XI model the
 * directory didn't take over with the save, so it has to be updated once more.
 */
@Getter
@ToString
@AllArgsConstructor
public class UpdateIcoXiModelRequest {

    private final List<CommonIntegratedConfiguration> integratedConfigurationsToUpdate;
    private final String changeListId;
    private final Agent agent;

    public static UpdateIcoXiModelRequest empty(String changeListId, Agent agent) {
        return new UpdateIcoXiModelRequest(new ArrayList<>(), changeListId, agent);
    }

    /**
     * False for an empty list, which makes the update service do nothing.
     */
    public boolean isUpdateNeeded() {
        return !integratedConfigurationsToUpdate.isEmpty();
    }
}
