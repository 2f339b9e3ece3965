/*
 * Builds the Authorization header for PI calls from an Agent, decrypting the stored password with
 * GarravanCipher on every call.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Helpers for the HTTP calls to PI systems.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ProBaseClientUtils {

    /**
     * The basic authentication header with the agent's user and its decrypted password.
     */
    public static Header createBasicAuthHeader(Agent agent) {
        // Only a non-blank stored password goes through decrypt, which throws
        // IllegalArgumentException when the value was not encrypted under the current key. A blank
        // password skips decryption entirely.
        String password = StringUtils.isNotBlank(agent.getPassword()) ? GarravanCipher.create().decrypt(agent.getPassword()) : "";
        String credentials = agent.getUsername() + ":" + password;
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
