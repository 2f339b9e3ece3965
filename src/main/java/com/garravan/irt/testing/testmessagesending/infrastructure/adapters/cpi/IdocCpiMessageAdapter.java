/*
 * Sends a test message to a SOAP-style sender endpoint under "/cxf". The payload is wrapped in a
 * SOAP envelope unless it already has one, a SapIDocTransferId header is ensured, and the request
 * is always sent as POST through the inherited sendHttpRequest.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IdocCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    private static final String SAP_IDOC_TRANSFER_ID = "SapIDocTransferId";

    public IdocCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);
        // Uses the inbound payload's encoding both to decode and to re-encode the payload when
        // wrapping it.
        byte[] messagePayload = wrapToSoapEnvelopIfNecessary(
            messageSendingContext.getMessagePayload(),
            messageSendingContext.getInboundMessagePayload().getEncoding()
        );

        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        // Keeps a transfer ID the caller supplied; otherwise the current time in epoch
        // milliseconds is used. The header is added to the object returned by getHttpHeaders.
        if (!httpHeaders.containsKey(SAP_IDOC_TRANSFER_ID)) {
            httpHeaders.add(SAP_IDOC_TRANSFER_ID, String.valueOf(System.currentTimeMillis()));
        }
        HttpEntity<byte[]> request = new HttpEntity<>(
            messagePayload,
            httpHeaders
        );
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
