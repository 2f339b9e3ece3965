// Stands in for the maker's client library (com.garravan.integration): creates the senders of messages to a tenant's integration flows.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class MessageSenderFactory {

    private final HttpClientsFactory httpClientsFactory;
    private final RequestContext requestContext;

    public HttpMessageSender createMessageSender() {
        return new HttpMessageSender();
    }
}
