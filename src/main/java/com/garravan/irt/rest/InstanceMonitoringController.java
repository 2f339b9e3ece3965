/*
 * Forwards every HTTP request under /instance-monitoring/ to the proxy service. The service relays
 * it to the local monitoring agent and returns the agent's status, headers and body as raw bytes.
 */
package com.garravan.irt.rest;

import com.garravan.irt.service.InstanceMonitoringProxyService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@RequiredArgsConstructor
public class InstanceMonitoringController {

    private final InstanceMonitoringProxyService instanceMonitoringProxyService;

    /**
     * No method is set on the mapping, so every HTTP verb matches. The body is optional because
     * requests such as GET usually carry none, and null is then passed on.
     */
    @RequestMapping(value = "/instance-monitoring/**")
    public ResponseEntity<byte[]> proxyAgentRequest(
            @RequestBody(required = false) byte[] body,
            HttpServletRequest request
    ) {
        return instanceMonitoringProxyService.proxyRequest(request, body);
    }
}
