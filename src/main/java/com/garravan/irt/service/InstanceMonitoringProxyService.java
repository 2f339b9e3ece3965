/*
 * Relays requests to a monitoring agent listening on localhost at a configurable port, keeping the
 * path, query, method, headers and body. When the logon mode is not BTP_MODE, script responses
 * whose path matches the scripts pattern are rewritten as text. Code that reads a stored token and
 * sends it as a bearer Authorization header is inserted into the script's request interceptor and
 * into its global ajax setup. The logon-mode check runs once in the constructor, so a later change
 * of mode applies only when the bean is created again. Response headers are copied without
 * transfer-encoding, and Content-Length is reset to the final body size.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class InstanceMonitoringProxyService {

    /**
     * Inserted as a new property of the interceptor object literal, so it ends with a comma and
     * must sit directly before the response property.
     */
    private static final String REQUEST_INTERCEPTOR = "request:function(config){const token=localStorage.getItem('IRT-AUTH-TOKEN');if(token){config.headers['Authorization']='Bearer '+token;}return config;},";

    private static final String RESPONSE_INTERCEPTOR_BEGIN_0_13_6 = "response:function(e){var t=e.headers(\"Glowroot-Layout-Version\")";

    private static final String RESPONSE_INTERCEPTOR_BEGIN_0_14_0 = "response:function(e){var i,t=e.headers(\"Glowroot-Layout-Version\")";

    // runtimes whose version starts with "1." (Java 8 and older) get the 0.13.6 layout, newer ones the 0.14.0 layout
    private static final String RESPONSE_INTERCEPTOR_BEGIN = System.getProperty("java.version").startsWith("1.")
            ? RESPONSE_INTERCEPTOR_BEGIN_0_13_6
            : RESPONSE_INTERCEPTOR_BEGIN_0_14_0;

    /**
     * The ajax setup is inserted immediately before this statement so that it runs first. Like the
     * marker above, this text must match the script character for character.
     */
    private static final String FIRST_STATEMENT_IN_RUN_FUNCTION = "e.onSuccess({},function(){i.$broadcast(\"gtStateChangeSuccess\")})";
    private static final String GLOBAL_AJAX_CONFIG_TO_ADD_BEARER_TOKEN = "$.ajaxSetup({beforeSend:function(xhr){const token=localStorage.getItem('IRT-AUTH-TOKEN');if(token){xhr.setRequestHeader('Authorization','Bearer '+token);}}});";

    /**
     * Matched against the whole request URI with String.matches, so the pattern must cover the
     * full path. For example, '/instance-monitoring/scripts/scripts.abc.min.js' matches, and a
     * query string never takes part because it is not in the URI.
     */
    private static final String SCRIPTS_REGEX = ".*?/scripts/scripts.*?\\.js";

    private final RestTemplate restTemplate;
    private final boolean addRequestInterceptor;
    private final int instanceMonitoringPort;

    public InstanceMonitoringProxyService(
            AppConfigService appConfigService,
            TlsSocketStrategy tlsSocketStrategy,
            @Value("${irt.config.instance-monitoring.port:4000}") int instanceMonitoringPort
    ) {
        HttpClientsFactory httpClientsFactory = new HttpClientsFactory();
        HttpClient httpClient = httpClientsFactory
                .getHttpClientBuilder(tlsSocketStrategy)
                .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                .build();
        // The client is built once and shared by every proxied call that goes through this
        // RestTemplate.
        this.restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
        this.instanceMonitoringPort = instanceMonitoringPort;
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        this.addRequestInterceptor = featuresState.getLogonMode() != LogonMode.BTP_MODE;
    }

    public ResponseEntity<byte[]> proxyRequest(
            HttpServletRequest request,
            byte[] body
    ) {
        URI uri = UriComponentsBuilder
                .fromUriString(String.format("http://localhost:%d", instanceMonitoringPort))
                .path(request.getRequestURI())
                .query(request.getQueryString())
                .build(true)
                .toUri();
        HttpEntity<byte[]> entity = new HttpEntity<>(body, copyHeaders(request));
        // With RestTemplate's default error handler, a 4xx or 5xx reply from the agent raises an
        // exception instead of being returned to the caller.
        ResponseEntity<byte[]> agentResponse = restTemplate.exchange(uri, HttpMethod.valueOf(request.getMethod()), entity, byte[].class);
        byte[] responseBody = agentResponse.getBody();
        // add interception of requests in order to add Authorization Bearer token in such requests unless btp mode is used
        // <appConfig.apmSettings.url>/scripts/scripts.20292849403873148684.min.js
        if (addRequestInterceptor && responseBody != null && request.getRequestURI().matches(SCRIPTS_REGEX)) {
            // The script is decoded as UTF-8, and after the insertions it is encoded back as
            // UTF-8.
            String responseBodyAsString = new String(responseBody, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(responseBodyAsString);
            int responseInterceptorIndex = sb.indexOf(RESPONSE_INTERCEPTOR_BEGIN);
            if (responseInterceptorIndex != -1) {
                sb.insert(responseInterceptorIndex, REQUEST_INTERCEPTOR);
            }

            // Searched after the first insertion, so this index refers to the already modified
            // text. The two insertions are independent, and either one may be skipped.
            int indexOfFirstStatementInRunFunction = sb.indexOf(FIRST_STATEMENT_IN_RUN_FUNCTION);
            if (indexOfFirstStatementInRunFunction != -1) {
                sb.insert(indexOfFirstStatementInRunFunction, GLOBAL_AJAX_CONFIG_TO_ADD_BEARER_TOKEN);
            }

            responseBody = sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        // transfer-encoding is dropped because the body is returned as one complete byte array
        // with its own Content-Length, which a chunked header would contradict.
        HttpHeaders responseHeaders = copyHeaders(agentResponse, SetUtils.hashSet("transfer-encoding"));
        if (responseBody != null) {
            // Needed after rewriting, because the agent's Content-Length described the original
            // script and would no longer match the longer body.
            responseHeaders.setContentLength(responseBody.length);
        }
        return ResponseEntity.status(agentResponse.getStatusCode())
                .headers(responseHeaders)
                .body(responseBody);
    }

    /**
     * Copies one value per header, since getHeader returns only the first value and set replaces
     * anything stored before.
     */
    private HttpHeaders copyHeaders(HttpServletRequest request) {
        HttpHeaders headers = new HttpHeaders();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            headers.set(headerName, request.getHeader(headerName));
        }
        return headers;
    }

    private HttpHeaders copyHeaders(ResponseEntity<byte[]> agentResponse, Set<String> headersToIgnore) {
        HttpHeaders responseHeaders = new HttpHeaders();
        for (String headerName : agentResponse.getHeaders().keySet()) {
            // The ignore set is checked against the lower-cased name, so its entries must be
            // written in lower case.
            if (!headersToIgnore.contains(headerName.toLowerCase(Locale.ROOT))) {
                // set replaces earlier values, so for a header with several values only the last
                // one survives. For example, two Set-Cookie values leave only the second.
                ListUtils.defaultIfNull(agentResponse.getHeaders().get(headerName), new ArrayList<String>())
                        .forEach(value -> responseHeaders.set(headerName, value));
            }
        }
        return responseHeaders;
    }

}
