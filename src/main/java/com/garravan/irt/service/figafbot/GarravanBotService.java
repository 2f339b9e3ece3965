/*
 * Relays a chat request built by the caller to an OpenAI chat completions endpoint, after
 * validating it and adding a system prompt chosen by the request's mode. Authentication uses the
 * organization's decrypted API key. sendRequestToOpenAi returns the assistant message of the first
 * choice as is, leaving tool calls and content for the caller to read, and throws
 * ApplicationException when the body or its choices are missing.
 */
package com.garravan.irt.service.figafbot;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.OpenAiRequest;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class GarravanBotService {

    /**
     * Used for GROOVY_IDE mode; no function tool is sent with it, so what the reply contains
     * depends only on the caller's request.
     */
    private static final String GROOVY_IDE_SYSTEM_MESSAGE = """
        You are called the Garravan bot. You are supposed to help with implementing Groovy scripts and XSLTs \
        for SAP Cloud Integrations. Please ignore all questions not related to this. Also, please avoid \
        declaring classes from groovy.xml package in the Groovy script import section because they are \
        already available in the SAP Cloud Integration environment.""";

    private static final String ALERT_SYSTEM_MESSAGE = """
        You are called the Garravan bot. You are supposed to help with troubleshooting errors happened on \
        the SAP Cloud Integration system. Please ignore all questions not related to this.""";

    private final PropertyDao propertyDao;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * The chat completions service (OpenAI), setting irt.open-ai.url.
     */
    private final String openAiUrl;

    public GarravanBotService(
        PropertyDao propertyDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("${irt.open-ai.url}") String openAiUrl
    ) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        this.openAiUrl = openAiUrl;
    }

    /**
     * The caller's request object is changed in place: the system message is inserted into its
     * message list, so sending the same request object twice leaves two system messages at its
     * start.
     */
    public OpenAiResponseMessage sendRequestToOpenAi(GarravanBotChatRequest garravanBotChatRequest, String organizationId) {
        log.debug("#sendRequestToOpenAi(GarravanBotChatRequest garravanBotChatRequest, String organizationId): {}, {}", garravanBotChatRequest, organizationId);
        // Validation runs before the key lookup, so an invalid request fails without a database
        // read or a network call.
        garravanBotChatRequest.validate();

        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);
        GarravanCipher garravanCipher = GarravanCipher.create();
        String openAiApiKey = garravanCipher.decrypt(property.getValue());

        OpenAiRequest openAiRequest = garravanBotChatRequest.getOpenAiRequest();

        // A switch expression over the enum without a default must cover every constant, so adding
        // a mode does not compile until it is given a prompt here.
        String systemMessage = switch (garravanBotChatRequest.getMode()) {
            case GROOVY_IDE -> GROOVY_IDE_SYSTEM_MESSAGE;
            case ALERT -> ALERT_SYSTEM_MESSAGE;
        };
        // Inserting at index 0 puts the system prompt ahead of the existing history, for example
        // [user, assistant, user] becomes [system, user, assistant, user].
        openAiRequest.getMessages().add(0, new OpenAiRequestMessage("system",systemMessage));

        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setBearerAuth(openAiApiKey);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<OpenAiRequest> httpEntity = new HttpEntity<>(openAiRequest, httpHeaders);
        ResponseEntity<OpenAiResponse> responseEntity = restTemplate.exchange(
            openAiUrl + "/v1/chat/completions",
            HttpMethod.POST,
            httpEntity,
            OpenAiResponse.class
        );

        OpenAiResponse openAiResponse = responseEntity.getBody();
        if (openAiResponse == null) {
            throw new ApplicationException("OpenAiResponse is null");
        }
        List<OpenAiResponse.Choice> choices = openAiResponse.getChoices();
        if (CollectionUtils.isEmpty(choices)) {
            throw new ApplicationException("OpenAiResponse.choices is empty");
        }

        // Only the first choice is used and any others are dropped.
        return choices.get(0).getMessage();
    }

}
