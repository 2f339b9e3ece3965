/*
 * Compares the directory's answers to a save with the configurations that were saved, and builds
 * the UpdateIcoXiModelRequest for those left unconfirmed. It is static and stateless, and its
 * result feeds IcoXiModelUpdateService.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the integrated configurations whose XI model needs an update after a save.
 */
public final class UpdateIcoXiModelRequestFactory {

    private UpdateIcoXiModelRequestFactory() {
    }

    /**
     * The saved configurations that none of the directory's answers to the save confirms.
     */
    public static UpdateIcoXiModelRequest prepareXiModelUpdateRequest(List<ConfigurationObjectModifyOut> configurationObjectModifyOuts,
                                                                      List<CommonIntegratedConfiguration> savedIntegratedConfigurations,
                                                                      String changeListId,
                                                                      Agent agent) {
        Set<MessageHeaderID> confirmed = new HashSet<>();
        // All answers merge into one set of confirmed IDs, so a configuration confirmed in any
        // answer counts and duplicates collapse; membership relies on MessageHeaderID's equals and
        // hashCode.
        configurationObjectModifyOuts.forEach(modifyOut -> confirmed.addAll(modifyOut.getIntegratedConfigurationID()));
        UpdateIcoXiModelRequest request = UpdateIcoXiModelRequest.empty(changeListId, agent);
        for (CommonIntegratedConfiguration savedIntegratedConfiguration : savedIntegratedConfigurations) {
            // Example: saved A, B and C, with answers confirming A and C, gives a request holding
            // only B; with no answers at all, every saved configuration goes in.
            if (!confirmed.contains(savedIntegratedConfiguration.getIntegratedConfiguration750().getIntegratedConfigurationID())) {
                request.getIntegratedConfigurationsToUpdate().add(savedIntegratedConfiguration);
            }
        }
        return request;
    }
}
