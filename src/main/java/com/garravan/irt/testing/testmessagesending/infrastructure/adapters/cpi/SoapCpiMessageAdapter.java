/*
 * Sends a test message to an IFlow with a SOAP sender channel by POSTing the payload to the CXF
 * endpoint built from the sender URL, through the inherited sendHttpRequest. Unlike the
 * ProcessDirect adapter, it has no fallback check, so every failure from the send propagates as
 * is.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SoapCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    public SoapCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);
        BlobStoreEntry inboundMessagePayload = messageSendingContext.getInboundMessagePayload();
        // The inherited helper decides whether to wrap the payload in a SOAP envelope, using the
        // encoding of the stored inbound payload, so that entry must be present or this line
        // throws NullPointerException.
        byte[] messagePayload = wrapToSoapEnvelopIfNecessary(messageSendingContext.getMessagePayload(), inboundMessagePayload.getEncoding());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, messageSendingContext.getHttpHeaders());
        // SOAP senders are addressed under the "/cxf" path: iflmap URL "base" and sender URL
        // "/orders" give "base/cxf/orders".
        String url = String.format("%s/cxf%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getSenderMetadata().getUrl());
        return sendHttpRequest(
            messageSendingContext.getRequestContext(),
            request,
            url,
            HttpMethod.POST,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }
}
