/*
 * Hands each caller a WebServiceTemplate cached by URL, username and password, and builds it on
 * the first request. Building assembles an HTTP client from the shared factory with interceptors
 * in a set order, wraps it in a message sender, and attaches the shared marshaller for both
 * marshalling and unmarshalling. The ConnectionProperties overload only unpacks the three values
 * and delegates.
 */
package com.garravan.irt.pro.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpHeaders;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.http.HttpComponents5ClientFactory;
import org.springframework.ws.transport.http.SimpleHttpComponents5MessageSender;

/**
 * Builds Spring-WS templates for the SOAP services of a PI system: one marshaller and message factory
 * for all of them, and per system user an HTTP client (from the HttpClientsFactory, over the given
 * TLS strategy) that sends the user's credentials with every request (preemptive basic auth).
 * A template is kept and reused for the same URL and credentials.
 */
public class BasicAuthWebServiceTemplateFactory {

    private static final String SOAP_ACTION_HEADER = "SOAPAction";

    private final WebServiceMessageFactory messageFactory;
    private final Jaxb2Marshaller marshaller;
    private final TlsSocketStrategy tlsSocketStrategy;
    private final HttpClientsFactory httpClientsFactory;
    private final boolean removeSoapActionHeader;
    /**
     * Nothing removes entries, so each distinct combination of URL and credentials keeps its
     * template and HTTP client for as long as the factory lives.
     */
    private final Map<String, WebServiceTemplate> templates = new ConcurrentHashMap<>();

    public BasicAuthWebServiceTemplateFactory(
        WebServiceMessageFactory messageFactory,
        Jaxb2Marshaller marshaller,
        TlsSocketStrategy tlsSocketStrategy,
        HttpClientsFactory httpClientsFactory,
        boolean removeSoapActionHeader
    ) {
        this.messageFactory = messageFactory;
        this.marshaller = marshaller;
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    /**
     * The template for the system's user; its default URI is the system's base URL.
     */
    public WebServiceTemplate getWebServiceTemplate(ConnectionProperties connectionProperties) {
        return getWebServiceTemplate(connectionProperties.getURL(), connectionProperties.getUsername(), connectionProperties.getPassword());
    }

    public WebServiceTemplate getWebServiceTemplate(String url, String username, String password) {
        // A line break separates the parts of the key, and a null username or password counts as
        // empty: URL u, user a and password null give the key "u\na\n".
        String key = String.join("\n", url, StringUtils.defaultString(username), StringUtils.defaultString(password));
        // computeIfAbsent on a ConcurrentHashMap builds a template at most once per key, even when
        // callers ask at the same time.
        return templates.computeIfAbsent(key, k -> createWebServiceTemplate(url, username, password));
    }

    private WebServiceTemplate createWebServiceTemplate(String url, String username, String password) {
        HttpClientBuilder httpClientBuilder = httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy)
            // Spring-WS sets Content-Length and Transfer-Encoding itself; the client must not have them twice.
            .addRequestInterceptorFirst(new HttpComponents5ClientFactory.RemoveSoapHeadersInterceptor());
        // A null username leaves requests without an Authorization header. A null password is
        // encoded as empty, so user a sends the Base64 of "a:".
        if (username != null) {
            String credentials = Base64.getEncoder().encodeToString((username + ":" + StringUtils.defaultString(password))
                .getBytes(StandardCharsets.UTF_8));
            // Added last, so it runs after the header-removing interceptor; setHeader puts the
            // header on every request and replaces any earlier value.
            httpClientBuilder.addRequestInterceptorLast((request, entity, context) ->
                request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + credentials));
        }
        if (removeSoapActionHeader) {
            // When enabled, any SOAPAction header is stripped from each request after the earlier
            // interceptors have run.
            httpClientBuilder.addRequestInterceptorLast((request, entity, context) -> request.removeHeaders(SOAP_ACTION_HEADER));
        }
        WebServiceTemplate template = new WebServiceTemplate(messageFactory);
        template.setMarshaller(marshaller);
        template.setUnmarshaller(marshaller);
        template.setMessageSender(new SimpleHttpComponents5MessageSender(httpClientBuilder.build()));
        // Calls that pass their own URI, as SpringWebServiceExtractor does, override this default.
        template.setDefaultUri(url);
        return template;
    }
}
