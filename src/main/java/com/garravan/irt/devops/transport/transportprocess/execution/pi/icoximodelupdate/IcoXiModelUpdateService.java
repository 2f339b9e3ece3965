/*
 * Runs the second save that updates the XI model of integrated configurations, using the request
 * built by UpdateIcoXiModelRequestFactory; it holds only the directory client and keeps no state
 * between calls.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Updates the XI model of integrated configurations that a save into the directory left behind.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IcoXiModelUpdateService {

    private final IntegratedConfiguration750Client integratedConfiguration750Client;

    /**
     * Saves the configurations of the request once more in its change list; nothing to do when the
     * save was confirmed for all of them.
     */
    public void updateIcoXiModelIfNeeds(UpdateIcoXiModelRequest request) throws DirectoryOperationException {
        // An empty request returns before any directory call is made.
        if (!request.isUpdateNeeded()) {
            return;
        }
        log.debug("Updating the XI model of {} integrated configurations in change list {}", request.getIntegratedConfigurationsToUpdate().size(), request.getChangeListId());
        // A single saveOrUpdate covers the whole list, using the agent's connection properties and
        // the request's change list; a DirectoryOperationException passes to the caller.
        integratedConfiguration750Client.saveOrUpdate(
            request.getAgent().toConnectionProperties(),
            request.getIntegratedConfigurationsToUpdate().stream().map(CommonIntegratedConfiguration::getIntegratedConfiguration750).toList(),
            request.getChangeListId(),
            false
        );
    }
}
