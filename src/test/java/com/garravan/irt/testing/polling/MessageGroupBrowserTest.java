package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.standin.PiMessageMonitorState;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * The message group browsers: the root messages of a PI scenario in a period, the run steps of a
 * CPI message processing log.
 */
class MessageGroupBrowserTest extends AbstractRecordingTest {

    @Test
    void piLookupFindsTheRootMessagesOfTheScenario() throws Exception {
        String objectId = insertPiObject(insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA), "BrowsedOut", "EXACTLY_ONCE");
        String messageId = UUID.randomUUID().toString();
        // The entry has no parent id and carries the interface name of the object inserted above,
        // so it is the one root message the lookup is expected to find.
        PiMessageMonitorState.of(piSystem().getURL()).addMessageEntry(piMessageEntry(messageId, null, "BrowsedOut"));

        // dateFrom is one hour before now in epoch milliseconds, so the entry just added falls
        // inside the period; at most 10 root messages are fetched.
        JsonNode response = post("/api/pi-message-group/lookup", Map.of("integrationObjectId", objectId,
            "dateFrom", DateUtils.addHours(new java.util.Date(), -1).getTime(), "maxRootMessagesToFetch", 10), logInAsSuperUser()).path("data");

        assertThat(response.path("messageGroupLookupResults")).extracting(result -> result.path("rootAfd").path("messageId").asText()).containsExactly(messageId);
    }

    @Test
    void cpiRunsListTheStepsOfALog() throws Exception {
        String agentId = insertCpiAgentWithTracedFlow();
        // The tenant reports the log id in the SAP_MessageProcessingLogID response header; that id
        // becomes the last path segment of the runs request below.
        String messageGuid = tenant(agentId).processMessage("/http/flow", new HttpEntity<>("<A/>".getBytes(StandardCharsets.UTF_8)))
            .getHeaders().getFirst("SAP_MessageProcessingLogID");
        HttpHeaders headers = logInAsSuperUser();

        // The system id in the path is "CPI-" followed by the agent id.
        JsonNode runSteps = get("/api/cpi-message-group/CPI-" + agentId + "/" + messageGuid + "/runs", headers).path("data");

        // The traced flow yields exactly two steps, in this order.
        assertThat(runSteps).extracting(step -> step.path("activity").asText()).containsExactly("StartEvent", "EndEvent");
        // An unknown system id produces no data; the reason comes back in the message field.
        assertThat(get("/api/cpi-message-group/unknown/" + messageGuid + "/runs", headers).path("message").asText()).isEqualTo("Couldn't find agent by system id unknown");
    }
}
