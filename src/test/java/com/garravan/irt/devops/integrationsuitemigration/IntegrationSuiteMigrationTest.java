/*
 * Drives the integration-suite-migration REST routes end to end over rows written straight into
 * the database. Four agents and three iFlow rows are inserted with JdbcTemplate, two composite
 * landscapes are created through the API, and every later request goes through call or exchange,
 * which log in again and send JSON. The order matters: the overview is read before and after a
 * custom mapping is stored, so the second read shows what the mapping changed, and the refused
 * request comes last because it expects an error body rather than a 2xx answer.
 */
package com.garravan.irt.devops.integrationsuitemigration;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.AbstractApplicationTest;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * /api/integration-suite-migration on a migrated landscape NEO_DEV -> NEO_PRD and the target
 * landscape CF_DEV -> CF_PRD, as the super user of the default organization.
 */
class IntegrationSuiteMigrationTest extends AbstractApplicationTest {

    /**
     * Every agent and iFlow row is written under this organization, the one the super user's
     * requests act in, so the routes see what the test inserts.
     */
    static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";

    @Autowired
    JdbcTemplate jdbc;
    final ObjectMapper json = new ObjectMapper();

    @Test
    void overviewListsTheObjectsWithTheirTargetAndCustomMappingsRenameThem() throws Exception {
        // Eight random characters keep this run's landscape names apart from those of any other
        // run.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String neoDev = newCpiAgent(DEFAULT_ORGANIZATION);
        String neoPrd = newCpiAgent(DEFAULT_ORGANIZATION);
        String cfDev = newCpiAgent(DEFAULT_ORGANIZATION);
        String cfPrd = newCpiAgent(DEFAULT_ORGANIZATION);
        // Only the DEV flow's id is kept, because it is the tracked object the custom-mapping-data
        // request asks about below.
        String flowId = insertFlow(neoDev, "Orders_DEV");
        insertFlow(neoPrd, "Orders_PRD");
        // The CF_DEV flow carries the name the custom mapping later points Orders_PRD to; CF_PRD
        // gets no flow.
        insertFlow(cfDev, "Orders_CF");
        String migration = createLandscape("Neo " + suffix, neoDev, neoPrd);
        String target = createLandscape("CF " + suffix, cfDev, cfPrd);

        // Before any custom mapping, only the two Neo flows are listed as items, counted as two
        // existent tracked objects.
        JsonNode entity = call(HttpMethod.POST, "/overview", "{\"migrationCompositeLandscapeId\":\"%s\",\"targetCompositeLandscapeId\":\"%s\"}".formatted(migration, target))
            .at("/data/0");
        assertThat(entity.at("/trackedObjectType").asText()).isEqualTo("CPI_IFLOW");
        assertThat(entity.at("/existentTrackedObjectsCount").asInt()).isEqualTo(2);
        assertThat(entity.at("/items").findValuesAsText("trackedObjectName")).containsExactly("Orders_DEV", "Orders_PRD");

        // Only the PRD source is remapped, onto Orders_CF, the name of the flow on the target
        // landscape's DEV system.
        call(HttpMethod.PUT, "/update-custom-mappings",
            "{\"migrationCompositeLandscapeId\":\"%s\",\"customMappings\":[{\"sourceTechnicalName\":\"Orders_PRD\",\"newTargetTechnicalName\":\"Orders_CF\"}]}".formatted(migration));

        entity = call(HttpMethod.POST, "/overview", "{\"migrationCompositeLandscapeId\":\"%s\",\"targetCompositeLandscapeId\":\"%s\"}".formatted(migration, target))
            .at("/data/0");
        // After the mapping the items carry four names, Orders_CF twice, where the first overview
        // carried two.
        assertThat(entity.at("/items").findValuesAsText("trackedObjectName")).containsExactly("Orders_DEV", "Orders_PRD", "Orders_CF", "Orders_CF");
        // The DEV flow has no custom mapping, so its target name comes from the landscape rule:
        // Orders_DEV matches (.*)_DEV with the group Orders, and $1_PRD yields Orders_PRD.
        JsonNode mapping = call(HttpMethod.POST, "/custom-mapping-data",
            "{\"migrationCompositeLandscapeId\":\"%s\",\"trackedObjectIds\":[\"%s\"]}".formatted(migration, flowId)).at("/data/0");
        assertThat(mapping.at("/sourceTechnicalName").asText()).isEqualTo("Orders_DEV");
        assertThat(mapping.at("/newTargetTechnicalName").asText()).isEqualTo("Orders_PRD");
        // The CSV route is called directly rather than through call, since call parses the body as
        // JSON; Accept is widened to any type so the CSV answer is taken.
        HttpHeaders csvHeaders = logInAsSuperUser();
        csvHeaders.setContentType(MediaType.APPLICATION_JSON);
        csvHeaders.setAccept(List.of(MediaType.ALL));
        assertThat(restTemplate.exchange("/api/csv-export/integration-suite-migration-entities", HttpMethod.POST, new HttpEntity<>(
            "{\"migrationCompositeLandscapeId\":\"%s\",\"targetCompositeLandscapeId\":\"%s\"}".formatted(migration, target), csvHeaders), String.class).getBody())
            .contains("Object type;Package;Object;Version;Last object changed;Last test result;Test runs").contains(";Orders_PRD;");

        assertThat(call(HttpMethod.POST, "/suggest-ancestors", "{\"trackedObjectNames\":[\"Orders_CF\"]}").at("/data")).hasSize(1);
        // Uses exchange rather than call, because call would fail the test on the non-2xx answer
        // this unknown id is expected to get; only the body's message is checked.
        ResponseEntity<String> refused = exchange(HttpMethod.POST, "/api/integration-suite-migration/custom-mapping-data",
            "{\"migrationCompositeLandscapeId\":\"%s\",\"trackedObjectIds\":[\"unknown\"]}".formatted(migration));
        assertThat(refused.getBody()).contains("Can't find tracked object by id unknown");
    }

    /**
     * Both landscapes carry the rule that rewrites a trailing _DEV into _PRD and name superUser as
     * developer; first and second become the DEV and PRD systems, and the new landscape's id is
     * read from the creation response.
     */
    private String createLandscape(String name, String first, String second) throws Exception {
        String body = """
            {"name":"%s","platform":"CPI","binary":false,"enableReplication":false,"restrictAccess":false,"landscapeDeveloperEmails":["superUser"],
             "requireTransportApproval":false,"commonObjectNameMappingRules":{"rules":[{"sourcePattern":"(.*)_DEV","targetReplacement":"$1_PRD"}]},
             "systems":[{"agentId":"%s","systemDescription":"DEV"},{"agentId":"%s","systemDescription":"PRD"}]}
            """.formatted(name, first, second);
        return json.readTree(exchange(HttpMethod.POST, "/api/composite-landscape", body).getBody()).at("/data/createdCompositeLandscape/id").asText();
    }

    /**
     * Fails with the response body as the assertion's description when the status is not 2xx, so a
     * broken route shows the server's message; otherwise returns the parsed body.
     */
    private JsonNode call(HttpMethod method, String path, String body) throws Exception {
        ResponseEntity<String> response = exchange(method, "/api/integration-suite-migration" + path, body);
        assertThat(response.getStatusCode().is2xxSuccessful()).as(response.getBody()).isTrue();
        return json.readTree(response.getBody());
    }

    /**
     * Each request gets fresh login headers, so setting the JSON content type never alters headers
     * another request uses.
     */
    private ResponseEntity<String> exchange(HttpMethod method, String url, String body) {
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return restTemplate.exchange(url, method, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Writes an undeleted CPI_IFLOW row for the given agent, bypassing the API, with its own
     * random group id and a fixed package and version; the returned id lets requests address the
     * flow.
     */
    private String insertFlow(String agentId, String name) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, registry_type, swc_name, version, deleted)"
            + " VALUES (?, ?, ?, ?, ?, 'CPI_IFLOW', 'CLOUD_INTEGRATION', 'Pkg', '1.0.0', FALSE)", id, DEFAULT_ORGANIZATION, agentId, UUID.randomUUID().toString(), name);
        return id;
    }
}
