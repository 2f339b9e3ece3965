/*
 * Starts the full application and sends it one JSON request to a protected route without
 * credentials.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class IrtApplicationTest extends AbstractApplicationTest {

    @Test
    void startsAndAnswersHttp() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        ResponseEntity<String> response = restTemplate.exchange(
            "/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(headers), String.class);

        // A 401 shows that the server answers on its random port and that security refuses a
        // request carrying no token.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
