// Stands in for the maker's licence server (licence sync and object licence requests); it always refuses.
package com.garravan.integration.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.core.env.Environment;

/**
 * Listens on the port of irt.license-server.url when that URL names this machine, and answers every
 * request with 403. When the port is already taken (another instance's stand-in), that one answers.
 */
@Slf4j
@AutoConfiguration
public class LicenseServerStandIn implements DisposableBean {

    private HttpServer server;

    public LicenseServerStandIn(Environment environment) {
        String url = environment.getProperty("irt.license-server.url");
        server = localServer(url, "License server");
        if (server == null) {
            return;
        }
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"message\":\"The license server refuses this request\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        log.info("License server stand-in refuses all requests at {}", url);
    }

    /**
     * A server on the port of the URL when it names this machine, null when it doesn't or the port is
     * taken (logged under the stand-in's name).
     */
    static HttpServer localServer(String url, String name) {
        if (url == null) {
            return null;
        }
        URI uri = URI.create(url);
        if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) {
            return null;
        }
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        } catch (IOException ex) {
            log.info("{} stand-in not started on port {}: {}", name, uri.getPort(), ex.getMessage());
            return null;
        }
    }

    @Override
    public void destroy() {
        if (server != null) {
            server.stop(0);
        }
    }
}
