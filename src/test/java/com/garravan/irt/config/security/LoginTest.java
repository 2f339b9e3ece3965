/*
 * Checks login and access rules end to end over HTTP against the running application: a password
 * login yields a bearer token for the API, wrong passwords and altered tokens get 401, a user
 * without the admin role gets 403, and client-credentials tokens reach only what their scope
 * allows. The request template, the super user name and the login helpers come from the base
 * class.
 */
package com.garravan.irt.config.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;

class LoginTest extends AbstractApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Test
    void loggedInUserReachesApiWithToken() {
        // The hierarchy endpoint serves as the protected resource; a 200 whose body opens with a
        // data array shows the token was accepted.
        ResponseEntity<String> response = restTemplate.exchange(
            "/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(logInAsSuperUser()), String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).startsWith("{\"data\":[");
    }

    @Test
    void wrongPasswordAndForgedTokenAreRefused() {
        assertThat(postLogin(SUPER_USER, "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        HttpHeaders headers = logInAsSuperUser();
        // The issued token with one character appended is answered with 401.
        headers.setBearerAuth(headers.getFirst(HttpHeaders.AUTHORIZATION).substring("Bearer ".length()) + "x");
        ResponseEntity<String> response = restTemplate.exchange(
            "/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void userWithoutAdminRoleIsRefusedAdminEndpoint() {
        // A random user name keeps the inserted row apart from other data; the password goes
        // through the same encoder bean so login can check it, and with only ROLE_IRTUser the
        // login succeeds but the endpoint answers 403.
        String email = UUID.randomUUID() + "@example.com";
        jdbcTemplate.update("INSERT INTO irt_user (username, password, organization_id, name) VALUES (?, ?, ?, ?)",
            email, passwordEncoder.encode("secret"), "00000000-0000-0000-0000-000000000001", "Plain User");
        jdbcTemplate.update("INSERT INTO irt_user_authority (username, authority) VALUES (?, 'ROLE_IRTUser')", email);

        ResponseEntity<String> response = restTemplate.exchange(
            "/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(logIn(email, "secret")), String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void oauthClientReachesPublicApiWithItsScopesOnly() {
        // The ci client is granted scope ticket:read, which allows the ticket search but gives 403
        // on creating a ticket, and its token gets a 4xx on the hierarchy endpoint.
        assertThat(postToken("ci", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        ResponseEntity<Map> token = postToken("ci", "ci-secret");
        assertThat(token.getBody()).containsEntry("scope", "ticket:read");
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) token.getBody().get("access_token"));
        headers.setContentType(MediaType.APPLICATION_JSON);

        assertThat(restTemplate.exchange("/api/v1/ticket/search", HttpMethod.POST, new HttpEntity<>("{}", headers), String.class)
            .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(restTemplate.exchange("/api/v1/ticket", HttpMethod.POST, new HttpEntity<>("{}", headers), String.class)
            .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(restTemplate.exchange("/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(headers), String.class)
            .getStatusCode().is4xxClientError()).isTrue();
    }

    /**
     * Sends a client-credentials grant as a form body with id and secret in basic auth; the raw
     * Map body lets tests read access_token and scope.
     */
    private ResponseEntity<Map> postToken(String clientId, String clientSecret) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(clientId, clientSecret);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return restTemplate.postForEntity("/oauth/token", new HttpEntity<>("grant_type=client_credentials", headers), Map.class);
    }
}
