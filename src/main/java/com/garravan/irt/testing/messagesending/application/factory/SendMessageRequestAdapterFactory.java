/*
 * Picks the sender implementation for an integration object type. Only IFLOW has a sender, which
 * is the single injected dependency, and every other type is rejected.
 */
package com.garravan.irt.testing.messagesending.application.factory;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.testing.messagesending.application.CpiFlowSendMessageRequestSender;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSender;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SendMessageRequestAdapterFactory {

    private final CpiFlowSendMessageRequestSender cpiFlowSendMessageRequestSender;

    public SendMessageRequestSender getMessageSenderAdapter(IntegrationObjectType integrationObjectType) {
        if (integrationObjectType == IntegrationObjectType.IFLOW) {
            return cpiFlowSendMessageRequestSender;
        } else {
            // Any type other than IFLOW ends here with an IllegalArgumentException whose message
            // names the type's short title.
            throw new IllegalArgumentException("No MessageSenderAdapter found for integration object type " + integrationObjectType.getShortTitle());
        }
    }
}
