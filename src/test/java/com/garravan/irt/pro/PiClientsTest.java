/*
 * Exercises three autowired PI clients: a recorded test message is read and deleted through the
 * stored message client, and HTTP logins are tried. The first test depends on its order of calls,
 * because the ID that testRecording returns is the only key for the read, the delete and the final
 * empty read. The second test depends on failed logins being counted across calls for the same
 * user.
 */
package com.garravan.irt.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.exception.LoginHttpClientException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.LoginHttpClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The PI clients the program wires, answered by the PI system stand-in on this machine.
 */
class PiClientsTest extends AbstractApplicationTest {

    @Autowired
    private RecordingClient recordingClient;
    @Autowired
    private StoredMessageClient storedMessageClient;
    @Autowired
    private LoginHttpClient loginHttpClient;

    @Test
    void recordedTestMessageIsReadAndDeletedThroughSoap() {
        ConnectionProperties system = piSystem();

        MessageObjectOut recorded = recordingClient.testRecording(system, "run-1", "web-app", IntegrationType.WS_POLLING);
        assertThat(recorded.getResponseCode()).isEqualTo("SUCCESS");
        // The response message carries the stored message's ID, which becomes the single ID that
        // every later call filters on.
        List<String> ids = List.of(recorded.getResponseMessage());

        GetStoredMessagesOut stored = storedMessageClient.getStoredMessages(system, "web-app", ids, null, null, false, true, null, null);
        assertThat(stored.getStoredMessages()).singleElement().satisfies(message -> {
            // The payload equals the run ID passed to testRecording, so the read returned the
            // message just recorded.
            assertThat(new String(message.getPayload(), StandardCharsets.UTF_8)).isEqualTo("run-1");
            assertThat(message.getMetadata().getValues()).containsEntry("contentType", "text/plain");
            assertThat(message.getCreationDate()).isNotNull();
        });

        // The count alone does not prove removal, so the same read is repeated and must now come
        // back empty.
        assertThat(storedMessageClient.deleteStoredMessages(system, ids).getDeletedCount()).isEqualTo(1);
        assertThat(storedMessageClient.getStoredMessages(system, "web-app", ids, null, null, false, true, null, null).getStoredMessages()).isEmpty();
    }

    @Test
    void loginSucceedsWithTheUsersPasswordAndLocksAfterRepeatedFailures() {
        // There is no assertion; this login passes as long as it throws nothing.
        loginHttpClient.login(agent("pi-user", "pi-password"));

        Agent wrong = agent("locked-user", "wrong");
        // The first wrong password is reported as an authentication failure.
        assertThatThrownBy(() -> loginHttpClient.login(wrong))
            .isInstanceOf(LoginHttpClientException.class).hasMessage("User authentication failed");
        assertThatThrownBy(() -> loginHttpClient.login(wrong)).isInstanceOf(LoginHttpClientException.class);
        // The third consecutive failure for the same user reports a lock instead, so the lock sets
        // in by then.
        assertThatThrownBy(() -> loginHttpClient.login(wrong))
            .isInstanceOf(LoginHttpClientException.class).hasMessage("User account locked");
    }

    /**
     * The port comes from piSystem(), so logins reach the same system as the SOAP clients. The
     * password is set in its GarravanCipher-encrypted form, not in plain text.
     */
    private Agent agent(String username, String password) {
        Agent agent = new Agent();
        agent.setProtocol(Agent.Protocol.HTTP);
        agent.setHost("127.0.0.1");
        agent.setPort(piSystem().getPort());
        agent.setUsername(username);
        agent.setPassword(GarravanCipher.create().encrypt(password));
        return agent;
    }
}
