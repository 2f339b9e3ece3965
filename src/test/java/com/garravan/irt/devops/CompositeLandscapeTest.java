/*
 * Exercises the composite landscape REST API end to end as the logged-in super user of the default
 * organization. Agents and tracked objects are written straight into the database with
 * JdbcTemplate. Every request then goes through call, which logs in, sends JSON, checks the
 * expected status and parses the body into a JsonNode. One test follows a landscape through
 * creation, lookup, search, object overview, archiving and deletion; the other triggers each
 * validation error in turn.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.AbstractApplicationTest;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Composite landscapes through /api/composite-landscape, as the super user of the default
 * organization.
 */
class CompositeLandscapeTest extends AbstractApplicationTest {

    /**
     * Fixed organization id under which the helper methods insert their rows, so the super user's
     * requests can see them.
     */
    static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";

    @Autowired JdbcTemplate jdbc;
    final ObjectMapper json = new ObjectMapper();

    @Test
    void compositeLandscapeIsCreatedSearchedShownWithItsObjectsArchivedAndDeleted() throws Exception {
        // Each agent gets a random id, so repeated runs and the other test never clash on agent
        // rows.
        String dev = insertCpiAgent("DEV");
        String qa = insertCpiAgent("QA");
        // The two flows differ in name and version; the overview below expects both to be counted,
        // with Orders_QA at index 1 and lastObjectIsChanged true.
        insertFlow(dev, "Orders_DEV", "1.0.1");
        insertFlow(qa, "Orders_QA", "1.0.0");
        // A random suffix keeps the name unique, because a second landscape with the same name is
        // refused as already existing.
        String name = "Orders " + UUID.randomUUID();
        JsonNode created = call(HttpMethod.POST, "/api/composite-landscape", landscape(name, dev, qa, "false", "[]"), HttpStatus.OK);
        String id = created.at("/data/createdCompositeLandscape/id").asText();
        // Two landscape items are expected, matching the two systems in the request body.
        assertThat(created.at("/data/createdCompositeLandscape/landscapes/0/landscapeItems")).hasSize(2);

        assertThat(call(HttpMethod.GET, "/api/composite-landscape/" + id, null, HttpStatus.OK).at("/data/name").asText()).isEqualTo(name);
        // Searching by the exact name must find only this landscape, and the result must be marked
        // editable for the super user.
        JsonNode found = call(HttpMethod.POST, "/api/composite-landscape/search", "{\"name\":\"" + name + "\"}", HttpStatus.OK);
        assertThat(found.at("/data")).hasSize(1);
        assertThat(found.at("/editable").asBoolean()).isTrue();

        JsonNode overview = call(HttpMethod.GET, "/api/composite-landscape/" + id + "/existent-tracked-objects-extended-info", null, HttpStatus.OK).at("/data/0");
        assertThat(overview.at("/existentTrackedObjectsCount").asInt()).isEqualTo(2);
        assertThat(overview.at("/lastObjectIsChanged").asBoolean()).isTrue();
        assertThat(overview.at("/trackedObjectExtendedInfoList/1/trackedObjectShortInfo/name").asText()).isEqualTo("Orders_QA");

        // After archiving, the same search returns nothing, and archiving again fails with a
        // server error that mentions already archived.
        call(HttpMethod.PUT, "/api/composite-landscape/archive/" + id, null, HttpStatus.OK);
        assertThat(call(HttpMethod.POST, "/api/composite-landscape/search", "{\"name\":\"" + name + "\"}", HttpStatus.OK).at("/data")).isEmpty();
        assertThat(call(HttpMethod.PUT, "/api/composite-landscape/archive/" + id, null, HttpStatus.INTERNAL_SERVER_ERROR).toString()).contains("already archived");

        // Deletion succeeds, and a following lookup of the same id answers 404.
        call(HttpMethod.DELETE, "/api/composite-landscape/" + id, null, HttpStatus.OK);
        call(HttpMethod.GET, "/api/composite-landscape/" + id, null, HttpStatus.NOT_FOUND);
    }

    @Test
    void landscapeValidationRefusesDuplicatesReplicationOfNonBinaryLandscapesAndReviewersWhoAreNoDevelopers() throws Exception {
        String dev = insertCpiAgent("DEV");
        String qa = insertCpiAgent("QA");
        String name = "Invoices " + UUID.randomUUID();
        // One valid landscape is created first, so the later requests can reach the update check
        // and the duplicate-name check.
        String id = call(HttpMethod.POST, "/api/composite-landscape", landscape(name, dev, qa, "false", "[]"), HttpStatus.OK)
            .at("/data/createdCompositeLandscape/id").asText();
        // The SUBSTRING rule gives the source system DEV an empty value, which the update must
        // refuse.
        String emptySourceValue = "{\"name\":\"" + name + "\",\"replacementRules\":[{\"parameters\":{\"DEV\":\"\",\"QA\":\"qa.example.com\"},\"ruleType\":\"SUBSTRING\"}]}";
        assertThat(call(HttpMethod.PUT, "/api/composite-landscape/" + id, emptySourceValue, HttpStatus.INTERNAL_SERVER_ERROR).toString())
            .contains("All parameter values of source system should be not empty");

        // The same name is refused; the suffixes 2 and 3 avoid that error so each later request
        // hits only its own check: replication on a non-binary landscape, and a reviewer who is
        // not among the developer emails, which hold only superUser.
        assertThat(call(HttpMethod.POST, "/api/composite-landscape", landscape(name, dev, qa, "false", "[]"), HttpStatus.INTERNAL_SERVER_ERROR).toString())
            .contains("already exists");
        assertThat(call(HttpMethod.POST, "/api/composite-landscape", landscape(name + "2", dev, qa, "true", "[]"), HttpStatus.INTERNAL_SERVER_ERROR).toString())
            .contains("Replication can be enabled only for CPI binary landscapes");
        assertThat(call(HttpMethod.POST, "/api/composite-landscape", landscape(name + "3", dev, qa, "false", "[\"rev@x.org\"]"), HttpStatus.INTERNAL_SERVER_ERROR).toString())
            .contains("Transport Reviewer should also be a Landscape Developer: rev@x.org");

        // Default rules for systems DEV and QA are expected to put QA between two group
        // references, giving $1QA$2 as the target replacement.
        JsonNode rules = call(HttpMethod.POST, "/api/composite-landscape/default-parameter-mapping-rules", "{\"systemDescriptions\":[\"DEV\",\"QA\"]}", HttpStatus.OK);
        assertThat(rules.at("/data/0/rules/0/targetReplacement").asText()).isEqualTo("$1QA$2");
    }

    /**
     * Builds a CPI request with DEV then QA; replication and reviewers are spliced in unquoted, so
     * they must already be JSON text such as false or an array. binary is always false and
     * superUser is the only developer.
     */
    private String landscape(String name, String dev, String qa, String replication, String reviewers) {
        return """
            {"name":"%s","platform":"CPI","binary":false,"enableReplication":%s,"restrictAccess":true,"landscapeDeveloperEmails":["superUser"],
             "requireTransportApproval":true,"commonObjectNameMappingRules":{"rules":[{"sourcePattern":"(.*)_DEV","targetReplacement":"$1_QA"}]},
             "systems":[{"agentId":"%s","systemDescription":"DEV"},{"agentId":"%s","systemDescription":"QA","reviewerEmails":%s}]}
            """.formatted(name, replication, dev, qa, reviewers);
    }

    /**
     * Logs in again for every request and sets a JSON content type even for bodiless calls. A
     * status mismatch fails with the response body as description; a null body becomes a JSON null
     * node so callers always get a JsonNode.
     */
    private JsonNode call(HttpMethod method, String url, String body, HttpStatus expectedStatus) throws Exception {
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> response = restTemplate.exchange(url, method, new HttpEntity<>(body, headers), String.class);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(expectedStatus);
        return response.getBody() == null ? json.nullNode() : json.readTree(response.getBody());
    }

    /**
     * Inserts a CPI agent in the default organization and returns its random id; the system id is
     * the prefix plus that id, so repeated DEV agents stay distinct.
     */
    private String insertCpiAgent(String systemId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, additional_data)"
            + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', 443, 'user', '{}')", id, DEFAULT_ORGANIZATION, systemId + "-" + id);
        return id;
    }

    /**
     * Inserts a non-deleted CPI integration flow with a fresh random id and group id under the
     * given agent.
     */
    private void insertFlow(String agentId, String name, String version) {
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, swc_name, version, deleted)"
            + " VALUES (?, ?, ?, ?, ?, 'CPI_IFLOW', 'CLOUD_INTEGRATION', 'Pkg', ?, FALSE)",
            UUID.randomUUID().toString(), DEFAULT_ORGANIZATION, agentId, UUID.randomUUID().toString(), name, version);
    }
}
