// Stands in for the chat completions service (OpenAI) that the Garravan bot calls: a plain assistant that answers on this machine.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.core.env.Environment;

/**
 * Listens on the port of irt.open-ai.url when that URL names this machine and answers
 * POST /v1/chat/completions: 401 without a bearer key, 400 without messages, else one choice whose
 * assistant message says which model answered and repeats the last user message's first line. It
 * calls no tool. When the port is already taken (another instance's stand-in), that one answers.
 */
@Slf4j
@AutoConfiguration
public class ChatServiceStandIn implements DisposableBean {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer server;

    public ChatServiceStandIn(Environment environment) {
        String url = environment.getProperty("irt.open-ai.url");
        server = LicenseServerStandIn.localServer(url, "Chat service");
        if (server == null) {
            return;
        }
        server.createContext("/v1/chat/completions", this::answer);
        server.start();
        log.info("Chat service stand-in answers at {}", url);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Object answer;
        int status;
        if (authorization == null || authorization.trim().equals("Bearer")) {
            status = 401;
            answer = Map.of("error", Map.of("message", "No API key provided"));
        } else if (!request.path("messages").isArray() || request.path("messages").isEmpty()) {
            status = 400;
            answer = Map.of("error", Map.of("message", "'messages' is required"));
        } else {
            String question = "";
            for (JsonNode message : request.path("messages")) {
                if ("user".equals(message.path("role").asText())) {
                    question = message.path("content").asText().strip().lines().findFirst().orElse("");
                }
            }
            status = 200;
            answer = Map.of("id", "chatcmpl-" + UUID.randomUUID(), "object", "chat.completion", "model", request.path("model").asText(),
                "choices", List.of(Map.of("index", 0, "finish_reason", "stop", "message", Map.of("role", "assistant",
                    "content", String.format("(%s) You asked: %s", request.path("model").asText(), question)))));
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void destroy() {
        if (server != null) {
            server.stop(0);
        }
    }
}
