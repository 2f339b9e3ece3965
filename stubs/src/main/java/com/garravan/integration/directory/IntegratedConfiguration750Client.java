// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integrated configurations of the Integration Directory, in the 7.5 form.
 */
public interface IntegratedConfiguration750Client {

    /**
     * Creates or replaces the integrated configurations (by header) in the given open change list,
     * or in a new one when changeListId is null; with activate the change list is activated
     * right away.
     */
    ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties connectionProperties,
        List<IntegratedConfiguration750> integratedConfigurations,
        String changeListId,
        boolean activate
    ) throws DirectoryOperationException;

    /**
     * Reads the active integrated configurations with the given headers; unknown headers are
     * left out.
     */
    List<IntegratedConfiguration750> read(ConnectionProperties connectionProperties, List<MessageHeaderID> integratedConfigurationIds)
        throws DirectoryOperationException;
}
