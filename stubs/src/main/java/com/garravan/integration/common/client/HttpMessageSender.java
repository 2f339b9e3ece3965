// Stands in for the maker's client library (com.garravan.integration): sends HTTP messages to a system's runtime; the in-memory stand-in of the tenant processes them.
package com.garravan.integration.common.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.standin.CpiSystemState;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class HttpMessageSender {

    /**
     * Sends with the system's credentials; a 4xx/5xx answer is thrown as HttpStatusCodeException.
     */
    public ResponseEntity<String> sendMessage(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
        return CpiSystemState.of(requestContext).processMessage(URI.create(url).getPath(), request);
    }

    public ResponseEntity<String> sendMessageWithoutAuthentication(RequestContext requestContext, String url, HttpMethod httpMethod,
                                                                   HttpEntity<byte[]> request) {
        return CpiSystemState.of(requestContext).processMessage(URI.create(url).getPath(), request);
    }
}
