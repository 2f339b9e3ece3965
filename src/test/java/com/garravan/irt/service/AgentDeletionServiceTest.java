/*
 * Checks that deleting an agent, or a list of integration objects, through their services removes
 * every dependent row and nothing more. Each test seeds a fresh organization with JdbcTemplate
 * inserts, calls one deletion service, then reads the ids left per table. Because ids filters by
 * organization, rows from other tests never count. A second agent or a sibling object carries the
 * same kinds of rows and acts as the control that must survive. insertTestingData and
 * insertTaggingRule build the related rows that the deletions must reach.
 */
package com.garravan.irt.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.exception.ApplicationException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deleting an agent or integration objects through their services (no endpoint reaches them).
 */
class AgentDeletionServiceTest extends AbstractApplicationTest {

    @Autowired
    private AgentDeletionService agentDeletionService;

    @Autowired
    private IntegrationObjectDeletionService integrationObjectDeletionService;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void agentGoesWithItsObjectsTestingDataTrackedObjectsConsumersAndOwnTaggingRules() throws Exception {
        // newOrganization gives the test its own organization, so every organization-filtered
        // count below sees only these rows.
        String org = newOrganization();
        insertLicense(org);
        String agent = newCpiAgent(org);
        // The second agent gets the same rows as the first, so each assertion can show that
        // deletion stops at the deleted agent and keeps exactly the other agent's rows.
        String other = newCpiAgent(org);
        String object = insertCpiObject(org, agent);
        String otherObject = insertCpiObject(org, other);
        insertTestingData(org, object);
        String otherTestCase = insertTestingData(org, otherObject);
        String ownRule = insertTaggingRule(org, agent);
        // sharedRule is linked to both agents and must survive with only the link to other, while
        // ownRule is linked to agent alone and must go with it.
        String sharedRule = insertTaggingRule(org, agent, other);
        // One tracked object and one consumer per agent: two rows per table before the deletion,
        // one after.
        for (String agentId : List.of(agent, other)) {
            jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, deleted) VALUES (?, ?, ?, ?, FALSE)",
                UUID.randomUUID().toString(), org, agentId, UUID.randomUUID().toString());
            jdbc.update("INSERT INTO consumer (id, organization_id, name, agent_id) VALUES (?, ?, 'c', ?)", UUID.randomUUID().toString(), org, agentId);
        }

        agentDeletionService.deleteWithRelatingObjects(agent, org, SUPER_USER);

        assertThat(ids("agent", org)).containsExactly(other);
        assertThat(ids("integration_object", org)).containsExactly(otherObject);
        assertThat(ids("test_case", org)).containsExactly(otherTestCase);
        // Each of these tables must keep exactly one row, the other agent's; as(table) names the
        // table in a failure message.
        for (String table : List.of("cpi_integration_object_data", "message", "blob_store_entry", "test_run", "recording_request",
            "send_message_request", "tracked_object", "consumer")) {
            assertThat(ids(table, org)).as(table).hasSize(1);
        }
        assertThat(ids("tagging_rule", org)).containsExactly(sharedRule);
        // The shared rule loses only its link to the deleted agent.
        assertThat(jdbc.queryForList("SELECT agent_id FROM tagging_rule_to_agent_link WHERE tagging_rule_id = ?", String.class, sharedRule))
            .containsExactly(other);
        // Querying both object ids shows that the deleted object's test case link went with it,
        // while other's link is left.
        assertThat(jdbc.queryForList("SELECT test_case_id FROM test_object_to_test_case_link WHERE test_integration_object_id IN (?, ?)",
            String.class, object, otherObject)).containsExactly(otherTestCase);
    }

    @Test
    void integrationObjectGoesWithItsTestingDataAndItsAgentAndSiblingStay() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        String agent = newCpiAgent(org);
        String object = insertCpiObject(org, agent);
        String sibling = insertCpiObject(org, agent);
        insertTestingData(org, object);

        // An id that matches no object is passed next to a real one; the call must neither fail on
        // it nor skip the real object.
        integrationObjectDeletionService.deleteWithRelatedObjects(List.of(object, "unknown"), org);

        // Deleting objects leaves their agent and the sibling object in place.
        assertThat(ids("agent", org)).containsExactly(agent);
        assertThat(ids("integration_object", org)).containsExactly(sibling);
        // Only object had testing data, so every one of these tables must be empty for the
        // organization afterwards.
        for (String table : List.of("test_case", "message", "blob_store_entry", "test_run", "recording_request", "send_message_request")) {
            assertThat(ids(table, org)).as(table).isEmpty();
        }
    }

    @Test
    void unknownAgentOrOneInALandscapeIsNotDeleted() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        String agent = newCpiAgent(org);
        insertCpiObject(org, agent);
        // A landscape named 'Dev to Prod' holds the agent at item_index 0, and the refusal message
        // is expected to quote that name.
        String landscape = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO landscape (id, name, organization_id, platform, is_binary, idempotent, use_integrated_transport_management)"
            + " VALUES (?, 'Dev to Prod', ?, 'CPI', FALSE, FALSE, FALSE)", landscape, org);
        jdbc.update("INSERT INTO landscape_item (id, landscape_id, agent_id, item_index) VALUES (?, ?, ?, 0)", UUID.randomUUID().toString(), landscape, agent);

        // An unknown id is refused with a not-found ApplicationException.
        assertThatThrownBy(() -> agentDeletionService.deleteWithRelatingObjects("unknown", org, SUPER_USER))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("Couldn't find agent by id: unknown");
        // An agent that is part of a landscape is refused too.
        assertThatThrownBy(() -> agentDeletionService.deleteWithRelatingObjects(agent, org, SUPER_USER))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("Dev to Prod");
        // Neither refusal removed the agent or its object.
        assertThat(ids("agent", org)).containsExactly(agent);
        assertThat(ids("integration_object", org)).hasSize(1);
    }

    /**
     * A test case of the object (with a message, its payload and its link to the object), a test
     * run, a started recording request and a send message request of the object; the test case id.
     */
    private String insertTestingData(String org, String objectId) {
        String testCase = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_case (id, organization_id, agent_object_id, has_confidential_data) VALUES (?, ?, ?, FALSE)", testCase, org, objectId);
        jdbc.update("INSERT INTO test_object_to_test_case_link (id, test_integration_object_id, test_case_id) VALUES (?, ?, ?)",
            UUID.randomUUID().toString(), objectId, testCase);
        // The payload id is the blob_store_entry id that the message's payload_id points to.
        String payload = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, payload, payload_size, compressed) VALUES (?, ?, ?, 1, FALSE)", payload, org, new byte[]{1});
        jdbc.update("INSERT INTO message (id, organization_id, test_case_id, payload_id, test_with_aggregator, mpl_attachment, temp_message, has_confidential_data)"
            + " VALUES (?, ?, ?, ?, FALSE, FALSE, FALSE, FALSE)", UUID.randomUUID().toString(), org, testCase, payload);
        jdbc.update("INSERT INTO test_run (id, organization_id, test_object_id, has_confidential_data) VALUES (?, ?, ?, FALSE)",
            UUID.randomUUID().toString(), org, objectId);
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, state, message_count, has_confidential_data)"
            + " VALUES (?, ?, ?, 'STARTED', 1, FALSE)", UUID.randomUUID().toString(), org, objectId);
        jdbc.update("INSERT INTO send_message_request (id, organization_id, integration_object_id, collection, name) VALUES (?, ?, ?, 'c', 'r')",
            UUID.randomUUID().toString(), org, objectId);
        // Only the test case id is returned; the other rows are found again through
        // organization-wide queries.
        return testCase;
    }

    /**
     * Creates one tagging rule and one link row per given agent id; with no ids the rule has no
     * links.
     */
    private String insertTaggingRule(String org, String... agentIds) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO tagging_rule (id, organization_id, object_type, platform, rule_condition, apply_condition_to_internal_payload,"
            + " apply_on_synchronization) VALUES (?, ?, 'CPI_IFLOW', 'CPI', '//x', FALSE, FALSE)", id, org);
        for (String agentId : agentIds) {
            jdbc.update("INSERT INTO tagging_rule_to_agent_link (tagging_rule_id, agent_id) VALUES (?, ?)", id, agentId);
        }
        return id;
    }

    private List<String> ids(String table, String org) {
        // table is placed into the SQL text, so it must name a table that has id and
        // organization_id columns.
        return jdbc.queryForList("SELECT id FROM " + table + " WHERE organization_id = ?", String.class, org);
    }
}
