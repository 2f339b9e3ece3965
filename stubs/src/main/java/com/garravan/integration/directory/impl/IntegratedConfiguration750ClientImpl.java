// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.standin.DirectorySystemState;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * Writes to the in-memory directory of the system (DirectorySystemState); the SOAP extractors,
 * template factory and HTTP settings of the real client are not needed for that.
 */
public class IntegratedConfiguration750ClientImpl implements IntegratedConfiguration750Client {

    public IntegratedConfiguration750ClientImpl(
        SpringWebServiceExtractor extractor1,
        SpringWebServiceExtractor extractor2,
        SpringWebServiceExtractor extractor3,
        BasicAuthWebServiceTemplateFactory templateFactory,
        TlsSocketStrategy tlsSocketStrategy,
        HttpClientsFactory httpClientsFactory
    ) {
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties connectionProperties,
        List<IntegratedConfiguration750> integratedConfigurations,
        String changeListId,
        boolean activate
    ) throws DirectoryOperationException {
        DirectorySystemState state = DirectorySystemState.of(connectionProperties);
        String targetChangeListId = changeListId != null ? changeListId : state.createChangeList();
        ConfigurationObjectModifyOut result = new ConfigurationObjectModifyOut();
        result.setChangeListID(targetChangeListId);
        for (IntegratedConfiguration750 integratedConfiguration : integratedConfigurations) {
            state.saveIntegratedConfiguration(targetChangeListId, integratedConfiguration);
            result.getIntegratedConfigurationID().add(integratedConfiguration.getIntegratedConfigurationID());
        }
        if (activate) {
            state.activateChangeList(targetChangeListId);
        }
        return result;
    }

    @Override
    public List<IntegratedConfiguration750> read(ConnectionProperties connectionProperties, List<MessageHeaderID> integratedConfigurationIds) {
        // headers are compared as text, so a missing and an empty id part are the same
        List<String> headers = integratedConfigurationIds.stream().map(MessageHeaderID::toString).toList();
        return DirectorySystemState.of(connectionProperties).getIntegratedConfigurations().stream()
            .filter(ico -> headers.contains(ico.getIntegratedConfigurationID().toString()))
            .toList();
    }
}
