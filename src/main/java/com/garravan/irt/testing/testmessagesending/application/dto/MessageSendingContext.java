/*
 * Holds everything one message send needs: payload, target agent, HTTP request parts, endpoint
 * URLs, OAuth choice, request context and run step properties. Lombok generates a builder,
 * getters, setters and an all-args constructor, so the adapters can fill it in stages. toString
 * leaves out the payloads, request, agent, URL, method and several flags, and prints only the
 * remaining nine fields.
 */
package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * With the builder, any field left unset is null, or false for the three booleans.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@ToString(exclude = {"messagePayload", "testSystemAgent", "request", "url", "httpMethod", "csrfProtected",
        "messageSenderFactory", "iflmapUrl", "inboundMessagePayload", "shouldUseOauth", "messageType"})
public class MessageSendingContext {

    private byte[] messagePayload;

    private Agent testSystemAgent;

    private HttpEntity<byte[]> request;

    private String url;

    private HttpMethod httpMethod;

    private boolean csrfProtected;

    private MessageSenderFactory messageSenderFactory;

    private String iflmapUrl;

    // Unlike the request entity and URL, these headers are included in toString output.
    private HttpHeaders httpHeaders;

    private SenderMetadata senderMetadata;

    private BlobStoreEntry inboundMessagePayload;

    private String httpToDirectChannelUrl;

    private String httpToJmsChannelUrl;

    private String oauthUrl;

    private String restTemplateWrapperKey;

    private boolean shouldUseOauth;

    private RequestContext requestContext;

    private Map<String, String> runStepPropertyValues;

    private FileType messageType;

    // No field in this class says what false means; it stays false unless the builder or setter
    // sets it.
    private boolean handleHttpError;
}
