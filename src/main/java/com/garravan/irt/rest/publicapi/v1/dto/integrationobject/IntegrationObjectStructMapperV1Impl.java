/*
 * Copies the six message header fields one to one into a MessageHeaderID through its builder,
 * without validating or trimming them, so null fields stay null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;

/**
 * Implementation of IntegrationObjectStructMapperV1.
 */
public class IntegrationObjectStructMapperV1Impl implements IntegrationObjectStructMapperV1 {

    @Override
    public MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1) {
        // Null input yields null rather than an empty header.
        if ( messageHeaderIDV1 == null ) {
            return null;
        }

        return MessageHeaderID.builder()
            .senderPartyID( messageHeaderIDV1.getSenderPartyID() )
            .senderComponentID( messageHeaderIDV1.getSenderComponentID() )
            .interfaceName( messageHeaderIDV1.getInterfaceName() )
            .interfaceNamespace( messageHeaderIDV1.getInterfaceNamespace() )
            .receiverPartyID( messageHeaderIDV1.getReceiverPartyID() )
            .receiverComponentID( messageHeaderIDV1.getReceiverComponentID() )
            .build();
    }
}
