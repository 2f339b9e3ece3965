/*
 * Issues access tokens for the client credentials grant at POST /oauth/token. issueToken takes the
 * credentials from the Basic header when present and from the form otherwise. It then checks the
 * grant type, authenticates through IrtOauthClientService, and lets TokenHandler build the token.
 * Failures answer with an error field: 400 for another grant type and 401 for unknown credentials.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.service.IrtOauthClientService;
import com.garravan.irt.shared.auth.TokenHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The token endpoint of the public API, client credentials grant: an OAuth client authenticates
 * with its id and secret (HTTP Basic, or the form fields client_id and client_secret) and gets an
 * access token whose scopes are its authorities.
 */
@RestController
@RequiredArgsConstructor
public class OauthTokenController {

    private static final String BASIC_PREFIX = "Basic ";

    private final IrtOauthClientService irtOauthClientService;
    private final TokenHandler tokenHandler;

    @PostMapping(value = "/oauth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> issueToken(
        @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
        @RequestParam(value = "grant_type", required = false) String grantType,
        @RequestParam(value = "client_id", required = false) String clientId,
        @RequestParam(value = "client_secret", required = false) String clientSecret
    ) {
        // The header wins over the form fields. The prefix is matched case-sensitively, so a
        // header starting with basic is ignored.
        if (authorization != null && authorization.startsWith(BASIC_PREFIX)) {
            // Splitting at the first colon only keeps later colons in the secret: id:pa:ss gives
            // client id and secret pa:ss, and text without a colon leaves the secret null. Invalid
            // Base64 makes the decoder throw IllegalArgumentException, which nothing here catches.
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()),
                StandardCharsets.UTF_8).split(":", 2);
            clientId = credentials[0];
            clientSecret = credentials.length > 1 ? credentials[1] : null;
        }
        // A missing grant_type is treated like any unsupported one.
        if (!"client_credentials".equals(grantType)) {
            return ResponseEntity.badRequest().body(Map.of("error", "unsupported_grant_type"));
        }
        IrtOauthClient client = irtOauthClientService.authenticate(clientId, clientSecret);
        if (client == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_client"));
        }
        // expires_in is the token validity in whole seconds, and scope comes from the client's
        // stored additional data.
        return ResponseEntity.ok(Map.of(
            "access_token", tokenHandler.createTokenForClient(client),
            "token_type", "bearer",
            "expires_in", TokenHandler.VALIDITY.toSeconds(),
            "scope", client.getDeserializedAdditionalData().getScope()
        ));
    }
}
