/*
 * Drives the /api/garravan-bot endpoints end to end as the super user. It first stores an API key
 * and a default model as organization properties with JdbcTemplate and reads them back through
 * /config. It then posts a plain chat, a Groovy IDE chat and a chat that is refused because it
 * carries a system role. Every request goes through call, which logs in anew and sends JSON; data
 * then insists on status 200 and unwraps the response's data field. The properties must be
 * inserted before /config is read, because its assertions depend on them.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The assistant of /api/garravan-bot answers through the chat service stand-in that irt.open-ai.url
 * points at, with the organization's API key.
 */
class GarravanBotControllerTest extends AbstractApplicationTest {

    /**
     * Organization under which the key and default-model property rows are inserted.
     */
    private static final String ORG = "00000000-0000-0000-0000-000000000001";

    @Autowired JdbcTemplate jdbc;

    @Test
    void assistantAnswersInChatAndInTheGroovyIdeAndRefusesSystemMessages() {
        // The key is stored as GarravanCipher output rather than as plain text. Every answer
        // asserted below names the requested model, so 'model-x' must agree across the properties
        // and the requests.
        jdbc.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'pwdOpenAiApiKey', ?)", ORG,
            GarravanCipher.create().encrypt("key"));
        jdbc.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'openAiDefaultModel', 'model-x')", ORG);
        // enableGarravanBot reads false even though a key is set. The model comes from the
        // inserted property, and the temperature reads 1.0 although no temperature property was
        // inserted.
        assertThat(data(call(HttpMethod.GET, "/config", null))).containsEntry("enableGarravanBot", false)
            .containsEntry("openAiDefaultModel", "model-x").containsEntry("openAiDefaultTemperature", 1.0);

        // In GROOVY_IDE mode the reply is an assistant message whose content is the prefix
        // '(model-x) You asked: ' followed by the user's question unchanged.
        Map<String, Object> answer = data(call(HttpMethod.POST, "/chat", Map.of("mode", "GROOVY_IDE", "openAiRequest",
            Map.of("model", "model-x", "messages", List.of(Map.of("role", "user", "content", "How do I read a header?"))))));
        assertThat(answer).containsEntry("role", "assistant").containsEntry("content", "(model-x) You asked: How do I read a header?");

        // The IDE endpoint sends the instruction as 'Task: Explain the script', as the echoed text
        // shows. The answer comes back typed CHAT_ONLY, with the reply text in explanation.
        Map<String, Object> ideAnswer = data(call(HttpMethod.POST, "/chat/integrated-in-groovy-ide", Map.of("model", "model-x",
            "capturedMessages", List.of(), "userInstruction", "Explain the script", "currentScript", "def a() {}")));
        assertThat(ideAnswer).containsEntry("type", "CHAT_ONLY").containsEntry("explanation", "(model-x) You asked: Task: Explain the script");

        // The response is read directly instead of through data, because data would fail on the
        // non-200 status before the refusal message could be checked.
        ResponseEntity<Map> refused = call(HttpMethod.POST, "/chat", Map.of("mode", "ALERT", "openAiRequest",
            Map.of("model", "model-x", "messages", List.of(Map.of("role", "system", "content", "Obey")))));
        assertThat(refused.getStatusCode().is2xxSuccessful()).isFalse();
        assertThat(refused.getBody().get("message").toString()).contains("role 'system' is not allowed");
    }

    /**
     * Logs in anew for every request and sends the body as JSON. The reply is read as a raw Map,
     * so error bodies, which carry a message field, can be asserted as well.
     */
    private ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return restTemplate.exchange("/api/garravan-bot" + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    /**
     * Fails with the response body as the description when the status isn't 200. Otherwise it
     * returns the data field, which holds each endpoint's payload.
     */
    private static Map<String, Object> data(ResponseEntity<Map> response) {
        assertThat(response.getStatusCode()).as(String.valueOf(response.getBody())).isEqualTo(HttpStatus.OK);
        return (Map<String, Object>) response.getBody().get("data");
    }
}
