/*
 * Base for services that work on a PI/PO Integration Directory. Subclasses get one client per
 * directory object type (integrated configurations, sender and receiver agreements, communication
 * channels, business components, change lists), all set once through the Lombok-generated
 * constructor in the order they are declared. The only shared operation lists the integrated
 * configurations of one system, identified by the connection properties passed in.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * A service that works on the Integration Directory of PI/PO systems through the directory clients.
 */
@RequiredArgsConstructor
public abstract class ProService {

    /**
     * Protected and final, so subclasses use the clients directly and can't replace them after
     * construction.
     */
    protected final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Kept next to the general client; this class itself uses only integratedConfigurationClient.
     */
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final ChangeListClient changeListClient;

    /**
     * The headers of the system's active integrated configurations.
     */
    protected List<MessageHeaderID> getIntegratedConfigurationList(ConnectionProperties connectionProperties) throws DirectoryOperationException {
        // A plain pass-through: the connection properties pick the system, and a
        // DirectoryOperationException reaches the caller unchanged.
        return integratedConfigurationClient.query(connectionProperties);
    }
}
