/*
 * Sends a test message to an IFlow with a ProcessDirect inbound channel by POSTing it over HTTP to
 * the IRTHTTPtoProcessDirect IFlow, with the real ProcessDirect address in a "directuri" header.
 * The HTTP call goes through the inherited sendHttpRequest. If that throws
 * CpiMessageProcessingException, the adapter looks up the IRTHTTPtoProcessDirect runtime artifact.
 * When the artifact can't be fetched or isn't STARTED, it throws
 * IrtHttpToProcessDirectIFlowException with setup instructions instead. Otherwise the original
 * exception is rethrown.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.CpiMessageProcessingException;
import com.garravan.irt.common.exception.IrtHttpToProcessDirectIFlowException;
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
public class ProcessDirectCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    /**
     * Id of the IFlow that receives the HTTP call and forwards it to the ProcessDirect address;
     * used only for the runtime artifact lookup after a failure.
     */
    private static final String IRT_HTTP_TO_PROCESS_DIRECT_I_FLOW_ID = "IRTHTTPtoProcessDirect";
    private static final String STARTED = "STARTED";
    private static final String IRT_HTTP_TO_PROCESS_DIRECT_I_FLOW_ERROR = "'Garravan HTTP to ProcessDirect' IFlow is not deployed.\nIf the testing IFlow uses a ProcessDirect inbound channel, the message will be sent via the 'Garravan HTTP to ProcessDirect' IFlow.\nTo enable this functionality:\n    1. Download the 'Connector for Garravan DevOps Tool' package.\n    2. Deploy the 'Garravan HTTP to ProcessDirect' IFlow.\nSee https://help.vendor.example/kb/articles/test-process-direct-messages for more details.";

    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    public ProcessDirectCpiMessageAdapter(
        MessageProcessingLogClient messageProcessingLogClient,
        CpiRuntimeArtifactService cpiRuntimeArtifactService
    ) {
        super(messageProcessingLogClient);
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);
        // The request targets the forwarding IFlow's HTTP endpoint, not the tested IFlow: an
        // iflmap URL "base" and channel URL "/relay" give "base/http/relay".
        String url = String.format("%s/http%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getHttpToDirectChannelUrl());
        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        SenderMetadata senderMetadata = messageSendingContext.getSenderMetadata();
        byte[] messagePayload = messageSendingContext.getMessagePayload();
        // Carries the tested IFlow's ProcessDirect address to the forwarding IFlow;
        // HttpHeaders.add appends, so an existing directuri value would be kept alongside this
        // one.
        httpHeaders.add("directuri", senderMetadata.getUrl());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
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
            // The deployment check runs only after a failed send, so a successful send costs no
            // extra lookup; if the check finds a problem it throws, and the next line is never
            // reached.
            throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(
                messageSendingContext.getTestSystemAgent(),
                messageSendingContext.getRequestContext().getRuntimeLocationId()
            );
            // Reached only when the forwarding IFlow is deployed and STARTED, so the failure lies
            // elsewhere and the original error propagates unchanged.
            throw ex;
        }
    }

    private void throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(Agent testSystemAgent, String runtimeLocationId) {
        IntegrationContent integrationContent;
        try {
            integrationContent = cpiRuntimeArtifactService.getIFlowRuntimeArtifact(
                IRT_HTTP_TO_PROCESS_DIRECT_I_FLOW_ID,
                runtimeLocationId,
                testSystemAgent
            );
        } catch (Exception ex) {
            // Any lookup failure, including the artifact not being found, is reported as "not
            // deployed"; the cause is not attached to the new exception.
            throw new IrtHttpToProcessDirectIFlowException(IRT_HTTP_TO_PROCESS_DIRECT_I_FLOW_ERROR);
        }

        // The status must match exactly "STARTED"; a null status or any other value, such as an
        // error state, counts as not deployed.
        if (!STARTED.equals(integrationContent.getStatus())) {
            throw new IrtHttpToProcessDirectIFlowException(IRT_HTTP_TO_PROCESS_DIRECT_I_FLOW_ERROR);
        }
    }
}
