/*
 * Static helpers for the HTTP requests that read an agent's system pages; the private constructor
 * keeps the class from being instantiated.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Helpers shared by the requests that read the web pages of an on-premise system.
 */
public final class WebPageScrapingOperations {

    private WebPageScrapingOperations() {
    }

    /**
     * Basic authentication with the agent's user and its decrypted password.
     */
    public static Header getBasicAuthHeader(Agent agent) {
        // The header value is "Basic " plus Base64 of "user:password" in UTF-8, e.g. user u and
        // password p give "Basic dTpw".
        String credentials = agent.getUsername() + ":" + GarravanCipher.create().decrypt(agent.getPassword());
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
