/*
 * Checks the relay at /instance-monitoring. A local socket server acts as the monitoring agent,
 * and the application is pointed at its port. The agent's script is fetched through the
 * application and comes back with an extra request hook that adds the stored bearer token. The
 * server starts in the DynamicPropertySource method, before the context reads the port, and is
 * closed after all tests. Two replies are covered: a chunked one, and one whose Content-Length
 * fits the script before patching.
 */
package com.garravan.irt.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

class InstanceMonitoringControllerTest extends AbstractApplicationTest {

    /**
     * The first two characters are 'x;', so the patched script is 'x;', then the inserted request
     * function, then the rest from 'response:' onward, which is SCRIPT.substring(2).
     */
    private static final String SCRIPT = "x;response:function(e){var i,t=e.headers(\"Glowroot-Layout-Version\")";

    /** The monitoring agent: answers in chunks, as the agent does, with a script that names the path asked for. */
    private static ServerSocket agent;

    @DynamicPropertySource
    static void agentSettings(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which is then registered as the application's
        // monitoring port.
        agent = new ServerSocket(0);
        Thread agentThread = new Thread(InstanceMonitoringControllerTest::serve);
        // A daemon thread, so the blocking accept loop doesn't keep the JVM running after the
        // tests.
        agentThread.setDaemon(true);
        agentThread.start();
        registry.add("irt.config.instance-monitoring.enabled", () -> "true");
        registry.add("irt.config.instance-monitoring.port", agent::getLocalPort);
        // this second context shares the Hazelcast member, so its routes must not take the other context's queued work
        registry.add("camel.main.auto-startup", () -> "false");
    }

    /**
     * Serves one connection at a time until the socket is closed. It reads the path from the
     * request line, skips headers up to the blank line, and answers with SCRIPT followed by that
     * path, so every reply shows which path was asked for.
     */
    private static void serve() {
        while (!agent.isClosed()) {
            try (Socket socket = agent.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                // The second space-separated token of the request line is the path including its
                // query.
                String path = in.readLine().split(" ")[1];
                while (!in.readLine().isEmpty()) {
                    // the request headers
                }
                byte[] body = (SCRIPT + path).getBytes(UTF_8);
                OutputStream out = socket.getOutputStream();
                if (path.contains("length=agent")) {
                    // the length of the script before it is patched
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nconnection: close\r\n\r\n").getBytes(UTF_8));
                    out.write(body);
                    continue;
                }
                // Chunked framing: the body length in hex, then the body, then a zero-length chunk
                // that ends the reply.
                out.write(("HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\nconnection: close\r\n\r\n"
                    + Integer.toHexString(body.length) + "\r\n").getBytes(UTF_8));
                out.write(body);
                out.write("\r\n0\r\n\r\n".getBytes(UTF_8));
            } catch (IOException ex) {
                // the agent is stopped
            }
        }
    }

    @AfterAll
    static void stopAgent() throws IOException {
        // Closing the socket makes the pending accept throw, and the closed check then ends the
        // loop in serve.
        agent.close();
    }

    @Test
    void agentScriptIsRelayedWithTheBearerTokenHook() {
        // The path and query reach the agent unchanged, as the end of the expected body shows.
        ResponseEntity<String> response = restTemplate.exchange("/instance-monitoring/scripts/scripts.1.min.js?v=2",
            HttpMethod.GET, new HttpEntity<>(logInAsSuperUser()), String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).isEqualTo("x;request:function(config){const token=localStorage.getItem('IRT-AUTH-TOKEN');"
            + "if(token){config.headers['Authorization']='Bearer '+token;}return config;}," + SCRIPT.substring(2)
            + "/instance-monitoring/scripts/scripts.1.min.js?v=2");
    }

    @Test
    void agentScriptWithItsOwnContentLengthArrivesWhole() {
        // The length=agent query makes the server declare the length of the unpatched body. The
        // assertions show that the longer patched script still arrives complete, up to the echoed
        // path.
        ResponseEntity<String> response = restTemplate.exchange("/instance-monitoring/scripts/scripts.1.min.js?length=agent",
            HttpMethod.GET, new HttpEntity<>(logInAsSuperUser()), String.class);

        assertThat(response.getBody()).startsWith("x;request:function(config){").endsWith("/instance-monitoring/scripts/scripts.1.min.js?length=agent");
    }
}
