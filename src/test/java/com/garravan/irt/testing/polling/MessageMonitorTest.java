/*
 * Checks the message monitor API of CPI agents: saving filters, listing the processing logs a
 * saved filter selects, building the filtering condition text, validating names on update, and
 * refusing unknown agents. Requests go through the base class's post and get helpers; the local
 * put helper adds PUT with the same JSON-tree result. Every test that needs an agent inserts a
 * fresh one, so its filter list starts empty. Filter names are checked per agent.
 */
package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The message monitor lists the message processing logs of a CPI agent that a saved filter
 * selects.
 */
class MessageMonitorTest extends AbstractRecordingTest {

    @Test
    void aSavedFilterListsTheLogsOfTheChosenArtifactsWithTheChosenStatuses() throws Exception {
        String agentId = insertCpiAgentWithTracedFlow();
        // Exactly one message is processed, so a filter on COMPLETED, the artifact Flow and the
        // past hour should match one log.
        tenant(agentId).processMessage("/http/flow", new HttpEntity<>("<A/>".getBytes(StandardCharsets.UTF_8)));
        HttpHeaders headers = logInAsSuperUser();
        post("/api/message-monitor", Map.of("agentId", agentId, "name", "Flow logs", "statuses", List.of("COMPLETED"), "period", "PAST_HOUR",
            "strategy", "INCLUDE_SELECTED_ARTIFACTS", "artifacts", List.of(Map.of("id", "Flow"))), headers);
        // The save call does not return the filter id, so it is read back from the agent's list;
        // the agent is new, so its only filter is at index 0.
        String filterId = get("/api/message-monitor?agentId=" + agentId, headers).path("data").get(0).path("id").asText();

        // countOfObjectsOnPage sets the page size, while totalCount reports all matching logs.
        JsonNode logs = post("/api/message-monitor/message-processing-logs", Map.of("messageMonitorFilterId", filterId, "countOfObjectsOnPage", 10), headers).path("data");

        assertThat(logs.path("totalCount").asInt()).isEqualTo(1);
        assertThat(logs.path("messageProcessingLogs").get(0).path("integrationFlowName").asText()).isEqualTo("Flow");
    }

    /**
     * Statuses (chosen and custom) are alternatives, the other settings all apply; excluded
     * artifacts are negated.
     */
    @Test
    void theFilteringConditionJoinsTheSettings() throws Exception {
        // Trace: FAILED and RETRY plus the custom HOLD become three alternatives joined by "or" in
        // parentheses. The sender value has its single quote doubled. EXCLUDE_SELECTED_ARTIFACTS
        // wraps the artifacts A and B in "not (...)". Every part is joined by "and".
        JsonNode condition = post("/api/message-monitor/build-filtering-condition", Map.of("statuses", List.of("FAILED", "RETRY"), "customStatus", "HOLD",
            "sender", "O'Neil", "strategy", "EXCLUDE_SELECTED_ARTIFACTS", "artifacts", List.of(Map.of("id", "A"), Map.of("id", "B"))), logInAsSuperUser());

        assertThat(condition.path("data").asText()).isEqualTo("(Status eq 'FAILED' or Status eq 'RETRY' or Status eq 'HOLD') and Sender eq 'O''Neil'"
            + " and not (IntegrationFlowName eq 'A' or IntegrationFlowName eq 'B')");
    }

    @Test
    void anUpdatedFilterNeedsANameThatNoOtherFilterOfTheAgentHas() throws Exception {
        String agentId = insertCpiAgentWithTracedFlow();
        HttpHeaders headers = logInAsSuperUser();
        post("/api/message-monitor", Map.of("agentId", agentId, "name", "A", "statuses", List.of("FAILED")), headers);
        post("/api/message-monitor", Map.of("agentId", agentId, "name", "B", "statuses", List.of("FAILED")), headers);
        JsonNode filters = get("/api/message-monitor?agentId=" + agentId, headers).path("data");
        // The list order is not relied on, so B's id is picked by matching its name.
        String filterB = filters.get(0).path("name").asText().equals("B") ? filters.get(0).path("id").asText() : filters.get(1).path("id").asText();
        // Set before the PUT calls so they declare a JSON body.
        headers.setContentType(MediaType.APPLICATION_JSON);

        // A name of only a space counts as not defined.
        assertThat(put("/api/message-monitor/" + filterB, Map.of("name", " ", "statuses", List.of("FAILED")), headers).path("message").asText())
            .isEqualTo("Name of the message monitor filter must be defined");
        // A is taken by the agent's other filter, so the rename is refused; the message names the
        // agent by its "CPI-" system id.
        assertThat(put("/api/message-monitor/" + filterB, Map.of("name", "A", "statuses", List.of("FAILED")), headers).path("message").asText())
            .isEqualTo("Message monitor filter A already exists for agent CPI-" + agentId);
        // C is unused, so the update succeeds even after the two refused attempts on the same
        // filter.
        assertThat(put("/api/message-monitor/" + filterB, Map.of("name", "C", "statuses", List.of("FAILED")), headers).path("message").asText())
            .isEqualTo("Message Monitor Filter was successfully updated");
    }

    private JsonNode put(String path, Object body, HttpHeaders headers) throws Exception {
        // Parses the response body text into a tree, so callers can read the data or message
        // fields as they do with get and post.
        return new ObjectMapper().readTree(restTemplate.exchange(path, HttpMethod.PUT, new HttpEntity<>(body, headers), String.class).getBody());
    }

    @Test
    void filtersOfAnUnknownAgentAreRefused() throws Exception {
        // An unknown agent id yields no filter list, only an error message.
        assertThat(get("/api/message-monitor?agentId=unknown", logInAsSuperUser()).path("message").asText()).isEqualTo("Agent with id unknown wasn't found!");
    }
}
