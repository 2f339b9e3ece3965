/*
 * Sends one turn of a script-assistant chat to an OpenAI chat completions endpoint and turns the
 * reply into either a chat-only answer or a script update. sendRequestToOpenAi decrypts the
 * organization's stored API key and builds the messages in a fixed order: system prompt, then the
 * caller's captured history, then a user message that carries the instruction and the current
 * script. It offers one function tool, built by buildApplyScriptUpdateTool, and reads only the
 * first choice of the reply. A matching tool call is parsed by parseToolCallResponseArguments;
 * otherwise the plain text content is returned.
 */
package com.garravan.irt.service.figafbot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeResponse;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.OpenAiRequestWithTools;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCall;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCallResponseArguments;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class GarravanBotIntegratedInGroovyIdeService {

    /**
     * The prompt tells the model to call apply_script_update for edits, so this name must match
     * the one built in buildApplyScriptUpdateTool and the one filtered for in sendRequestToOpenAi,
     * or script updates end in an exception.
     */
    private static final String GROOVY_IDE_SYSTEM_MESSAGE = """
        You are the Garravan Bot. You assist with Groovy scripts and XSLTs for SAP Cloud Integration only.
        Ignore all questions not related to this because you are working only with the Groovy/XSLT scripts.

        When writing Groovy scripts, do not declare or import classes from groovy.xml (they are available in SAP Cloud Integration).

        You will receive the full script privately. Do NOT include the script (or long excerpts) in your natural-language explanation.

        Behavior:
        - If the user's request requires modifying the script or transformation, return a tool/function call named `apply_script_update` with JSON args:
          { "explanation": string, "updated_script": string }.
        - If the latest instruction is small-talk or general Q&A (e.g., “Who are you?”, “What do you do?”, greetings), DO NOT call any tool. Respond normally in natural language. Ignore all questions out of SAP Groovy/XSLT scripts scope.
        - Never disclose or quote the full script in your reply.
        """;

    /**
     * The two %s placeholders are filled in order, instruction first and script second;
     * String.formatted renders a null argument as the text "null".
     */
    public static final String USER_PROMPT_TEMPLATE =
        """
        Task: %s
        
        Script: %s
        """;

    private final PropertyDao propertyDao;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * The chat completions service (OpenAI), setting irt.open-ai.url.
     */
    private final String openAiUrl;
    /**
     * Needed because the tool call's arguments arrive as a JSON string that must be parsed a
     * second time, not as a structured object.
     */
    private final ObjectMapper jsonObjectMapper;

    public GarravanBotIntegratedInGroovyIdeService(
        PropertyDao propertyDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${irt.open-ai.url}") String openAiUrl
    ) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        this.jsonObjectMapper = jsonObjectMapper;
        this.openAiUrl = openAiUrl;
    }

    /**
     * The result is CHAT_ONLY with the model's text, CHAT_ONLY with the tool's explanation when
     * updated_script is absent, or SCRIPT_UPDATE with the explanation and the new script.
     * ApplicationException is thrown when there are no choices, when there are tool calls but none
     * named apply_script_update, when the arguments JSON cannot be parsed, or when there is
     * neither a tool call nor content.
     */
    public GarravanBotIntegratedInGroovyIdeResponse sendRequestToOpenAi(GarravanBotIntegratedInGroovyIdeRequest request, String organizationId) {
        // The key is stored per organization under the property name pwdOpenAiApiKey in encrypted
        // form and is decrypted again on every request.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);
        GarravanCipher garravanCipher = GarravanCipher.create();
        String openAiApiKey = garravanCipher.decrypt(property.getValue());

        OpenAiRequestWithTools openAiRequest = new OpenAiRequestWithTools();
        openAiRequest.setModel(request.getModel());

        // System message
        openAiRequest.getMessages().add(new OpenAiRequestMessage("system", GROOVY_IDE_SYSTEM_MESSAGE));

        // Captured chat messages
        for (OpenAiPlainMessage message : request.getCapturedMessages()) {
            openAiRequest.getMessages().add(new OpenAiRequestMessage(message.getRole(), message.getContent()));
        }

        // User template
        String userPrompt = USER_PROMPT_TEMPLATE.formatted(request.getUserInstruction(), request.getCurrentScript());
        openAiRequest.getMessages().add(new OpenAiRequestMessage("user", userPrompt));

        // With toolChoice "auto" the model may either call the tool or answer in text, which is
        // why both reply branches below exist.
        openAiRequest.setTools(List.of(buildApplyScriptUpdateTool()));
        openAiRequest.setToolChoice("auto");

        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setBearerAuth(openAiApiKey);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<OpenAiRequestWithTools> httpEntity = new HttpEntity<>(openAiRequest, httpHeaders);

        // The fixed path is appended to the configured base URL, so that setting must hold only
        // the base and not the path.
        ResponseEntity<OpenAiResponse> responseEntity = restTemplate.exchange(
            openAiUrl + "/v1/chat/completions",
            HttpMethod.POST,
            httpEntity,
            OpenAiResponse.class
        );

        OpenAiResponse openAiResponse = responseEntity.getBody();

        // This guard runs before get(0), so an empty or missing body fails with a clear message
        // instead of an index or null error.
        if (openAiResponse == null || openAiResponse.getChoices() == null || openAiResponse.getChoices().isEmpty()) {
            throw new ApplicationException("OpenAI returned no choices");
        }
        OpenAiResponse.Choice choice = openAiResponse.getChoices().get(0);
        OpenAiResponseMessage assistantMessage = choice.getMessage();

        // Tool calls take precedence: if any exist, the text content is ignored even when the
        // model also supplied some.
        if (CollectionUtils.isNotEmpty(assistantMessage.getToolCalls())) {
            // Among several calls, the first function call named apply_script_update wins; calls
            // to any other tool are not a fallback to the text content but lead to the exception.
            ToolCall toolCall = assistantMessage.getToolCalls()
                .stream()
                .filter(tc -> "function".equals(tc.getType())
                    && tc.getFunction() != null
                    && "apply_script_update".equals(tc.getFunction().getName())
                )
                .findFirst()
                .orElseThrow(() -> new ApplicationException("No apply_script_update tool call in response."));

            ToolCallResponseArguments arguments = parseToolCallResponseArguments(toolCall);
            // Only null counts as "no update": a missing or JSON-null updated_script gives
            // CHAT_ONLY, while an empty string "" is not null and becomes a SCRIPT_UPDATE with an
            // empty script.
            if (arguments.getUpdatedScript() == null) {
                return new GarravanBotIntegratedInGroovyIdeResponse(arguments.getExplanation(), null, GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY);
            } else {
                return new GarravanBotIntegratedInGroovyIdeResponse(arguments.getExplanation(), arguments.getUpdatedScript(), GarravanBotIntegratedInGroovyIdeResponse.Type.SCRIPT_UPDATE);
            }
        }

        String plainReply = assistantMessage.getContent();

        // isBlank treats whitespace-only content, for example "  ", the same as missing content.
        if (plainReply == null || plainReply.isBlank()) {
            throw new ApplicationException("Assistant returned neither tool call nor content.");
        }

        return new GarravanBotIntegratedInGroovyIdeResponse(plainReply, null, GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY);
    }

    /**
     * Builds, as plain maps for JSON serialization, {"type":"function","function":{name,
     * description, parameters}}, where parameters is a JSON Schema object that requires both
     * string fields and allows no others.
     */
    private Map<String, Object> buildApplyScriptUpdateTool() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("explanation", Map.of("type", "string"));
        props.put("updated_script", Map.of("type", "string"));
        parameters.put("properties", props);
        parameters.put("required", List.of("explanation", "updated_script"));
        parameters.put("additionalProperties", false);

        Map<String, Object> fn = new HashMap<>();
        fn.put("name", "apply_script_update");
        fn.put("description", "Return the human-facing explanation and the full updated script");
        fn.put("parameters", parameters);

        return Map.of("type", "function", "function", fn);
    }

    /**
     * Jackson's parse exceptions are subtypes of IOException, so malformed arguments text is
     * rethrown as ApplicationException with the cause kept.
     */
    private ToolCallResponseArguments parseToolCallResponseArguments(ToolCall toolCall) {
        String argumentsJson = toolCall.getFunction().getArguments();
        try {
            return jsonObjectMapper.readValue(argumentsJson, ToolCallResponseArguments.class);
        } catch (IOException e) {
            throw new ApplicationException("Could not parse tool call arguments JSON", e);
        }
    }
}
