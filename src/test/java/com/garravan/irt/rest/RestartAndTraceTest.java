/*
 * Posts a wrong key to /restart without logging in, then reads the trace id from the refusal back
 * through /api/traces as the super user. The stored trace keeps the message and the stack of the
 * refusing method but not the organization id. An unknown trace id answers 404.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class RestartAndTraceTest extends AbstractApplicationTest {

    /**
     * The refusal is a failure with a trace id; the trace is then readable by a user of the
     * organization, an unknown id is not found.
     */
    @Test
    @SuppressWarnings("unchecked")
    void wrongRestartKeyIsRefusedAndItsTraceIsReadable() {
        // No login headers are sent: the key in the plain-text body is the only credential.
        HttpHeaders plainText = new HttpHeaders();
        plainText.setContentType(MediaType.TEXT_PLAIN);
        ResponseEntity<Map> refused = restTemplate.exchange(
            "/restart", HttpMethod.POST, new HttpEntity<>("not-the-key", plainText), Map.class);

        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(refused.getBody()).containsEntry("message", "Access denied");
        // The trace id in the error body is what links the refusal to the stored trace read below.
        String traceId = (String) refused.getBody().get("traceId");

        HttpHeaders headers = logInAsSuperUser();
        ResponseEntity<Map> trace = restTemplate.exchange(
            "/api/traces/" + traceId, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        Map<String, Object> data = (Map<String, Object>) trace.getBody().get("data");
        // The returned trace carries no organizationId key.
        assertThat(data).containsEntry("traceId", traceId).containsEntry("message", "Access denied").doesNotContainKey("organizationId");
        assertThat((String) data.get("stackTrace")).contains("RestartController.restart");

        assertThat(restTemplate.exchange("/api/traces/unknown", HttpMethod.GET, new HttpEntity<>(headers), String.class)
            .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
