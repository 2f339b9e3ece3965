// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.standin.DirectorySystemState;

import java.util.List;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * Reads and saves the channels of the in-memory directory of the system (DirectorySystemState), so
 * the SOAP extractors and template factory are not needed.
 */
public class CommunicationChannelClientImpl implements CommunicationChannelClient {

    public CommunicationChannelClientImpl(
        SpringWebServiceExtractor extractor1,
        SpringWebServiceExtractor extractor2,
        SpringWebServiceExtractor extractor3,
        SpringWebServiceExtractor extractor4,
        BasicAuthWebServiceTemplateFactory templateFactory,
        TlsSocketStrategy tlsSocketStrategy,
        HttpClientsFactory httpClientsFactory
    ) {
    }

    @Override
    public List<CommunicationChannel> read(ConnectionProperties connectionProperties, List<CommunicationChannelID> communicationChannelIds) {
        return DirectorySystemState.of(connectionProperties).getCommunicationChannels(communicationChannelIds);
    }

    @Override
    public void saveOrUpdate(ConnectionProperties connectionProperties, List<CommunicationChannel> communicationChannels, String changeListId)
        throws DirectoryOperationException {
        DirectorySystemState state = DirectorySystemState.of(connectionProperties);
        for (CommunicationChannel communicationChannel : communicationChannels) {
            state.saveCommunicationChannel(changeListId, communicationChannel);
        }
    }
}
