// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.integration.standin.DirectorySystemState;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the in-memory directory of the system (DirectorySystemState); the SOAP extractors and
 * template factory of the real client are not needed for that.
 */
public class IntegratedConfigurationClientImpl implements IntegratedConfigurationClient {

    public IntegratedConfigurationClientImpl(
        SpringWebServiceExtractor extractor1,
        SpringWebServiceExtractor extractor2,
        SpringWebServiceExtractor extractor3,
        SpringWebServiceExtractor extractor4,
        BasicAuthWebServiceTemplateFactory templateFactory
    ) {
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties connectionProperties) {
        return DirectorySystemState.of(connectionProperties).getIntegratedConfigurations().stream()
            .map(IntegratedConfiguration750::getIntegratedConfigurationID)
            .collect(Collectors.toList());
    }

    /**
     * Headers match field by field, a missing field matching an empty one.
     */
    @Override
    public List<IntegratedConfiguration> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) {
        Set<String> keys = ids.stream().map(MessageHeaderID::toString).collect(Collectors.toSet());
        return DirectorySystemState.of(connectionProperties).getIntegratedConfigurations().stream()
            .filter(ico -> keys.contains(ico.getIntegratedConfigurationID().toString()))
            .map(IntegratedConfiguration750ToIntegratedConfigurationMapper::integratedConfiguration750ToIntegratedConfiguration)
            .collect(Collectors.toList());
    }
}
