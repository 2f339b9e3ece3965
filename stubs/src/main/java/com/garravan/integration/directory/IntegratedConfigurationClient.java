// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Active integrated configurations of the Integration Directory, in the pre-7.5 form.
 */
public interface IntegratedConfigurationClient {

    /**
     * The headers of all active integrated configurations.
     */
    List<MessageHeaderID> query(ConnectionProperties connectionProperties) throws DirectoryOperationException;

    /**
     * The active integrated configurations with the given headers; unknown headers are skipped.
     */
    List<IntegratedConfiguration> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) throws DirectoryOperationException;
}
