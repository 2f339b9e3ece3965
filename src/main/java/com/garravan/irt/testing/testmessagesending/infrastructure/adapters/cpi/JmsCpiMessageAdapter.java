/*
 * Delivers a test message meant for a JMS sender by POSTing it to an HTTP-to-JMS channel URL,
 * passing the sender's own URL in a "jms" header. When sending fails with a
 * CpiMessageProcessingException, it asks CpiRuntimeArtifactService whether the HTTP-to-JMS IFlow
 * artifact exists and is STARTED. If the artifact is missing or not started, it reports that with
 * setup instructions instead of the original error.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.CpiMessageProcessingException;
import com.garravan.irt.common.exception.IrtHttpToJmsIFlowException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class JmsCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    public JmsCpiMessageAdapter(
        MessageProcessingLogClient messageProcessingLogClient,
        CpiRuntimeArtifactService cpiRuntimeArtifactService
    ) {
        super(messageProcessingLogClient);
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        SenderMetadata senderMetadata = messageSendingContext.getSenderMetadata();

        byte[] messagePayload = messageSendingContext.getMessagePayload();
        // The path comes from getHttpToJmsChannelUrl, not from the sender metadata; the sender
        // metadata is only forwarded in the header below.
        String url = String.format("%s/http%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getHttpToJmsChannelUrl());
        // HttpHeaders.add appends, so if a "jms" value is already present it stays, and this one
        // is added after it.
        httpHeaders.add("jms", senderMetadata.getUrl());
        HttpEntity<byte[]> request = new HttpEntity<>(
            messagePayload,
            httpHeaders
        );

        try {
            return sendHttpRequest(
                messageSendingContext.getRequestContext(),
                request,
                url,
                HttpMethod.POST,
                messageSendingContext.getMessageSenderFactory(),
                messageSendingContext.isHandleHttpError()
            );
        } catch (CpiMessageProcessingException ex) {
            // Throws an IrtHttpToJmsIFlowException if the HTTP-to-JMS IFlow is missing or not
            // started; the original exception is rethrown only when that IFlow is running.
            // Exceptions other than CpiMessageProcessingException skip this check.
            throwIrtHttpToJmsIFlowExceptionIfNecessary(messageSendingContext.getTestSystemAgent(), messageSendingContext.getRequestContext().getRuntimeLocationId());
            throw ex;
        }
    }

    /**
     * Looks up the artifact for the test system agent at the given runtime location, and any
     * failure of that lookup counts as not deployed. A found artifact whose status is anything
     * other than STARTED produces the same message.
     */
    private void throwIrtHttpToJmsIFlowExceptionIfNecessary(Agent testSystemAgent, String runtimeLocationId) {
        IntegrationContent integrationContent;
        try {
            integrationContent = cpiRuntimeArtifactService.getIFlowRuntimeArtifact("Garravan_HTTP_to_JMS", runtimeLocationId, testSystemAgent);
        } catch (Exception ex) {
            throw new IrtHttpToJmsIFlowException("""
                'Garravan HTTP to JMS' IFlow is not deployed.
                If the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Garravan HTTP to JMS' IFlow.
                To enable this functionality:
                    1. Download the 'Connector for Garravan DevOps Tool' package.
                    2. Deploy the 'Garravan HTTP to JMS' IFlow.
                    3. Synchronize it in the Garravan tool.
                """);
        }
        // Compared as a plain string, so a null status also fails this check.
        if (!"STARTED".equals(integrationContent.getStatus())) {
            throw new IrtHttpToJmsIFlowException("""
                'Garravan HTTP to JMS' IFlow is not deployed.
                If the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Garravan HTTP to JMS' IFlow.
                To enable this functionality:
                    1. Download the 'Connector for Garravan DevOps Tool' package.
                    2. Deploy the 'Garravan HTTP to JMS' IFlow.
                    3. Synchronize it in the Garravan tool.
                """);
        }
    }
}
