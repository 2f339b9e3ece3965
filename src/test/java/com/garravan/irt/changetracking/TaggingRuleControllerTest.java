/*
 * Drives the tagging-rule REST API end to end as the super user and checks the static condition
 * helpers of TaggingService directly. Every request goes through call, which prefixes the path
 * with /api/tagging-rule and reads the body as a String. Rules are found again by tag name through
 * ruleNamed, which scans the data array of the GET list. In the lifecycle test the order matters:
 * the rule is exported before it is deleted, so that the exported JSON can be imported back, and
 * the imported rule's id is then used for the PUT.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.nio.charset.StandardCharsets;
import java.util.List;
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
 * Tagging rules through /api/tagging-rule as the super user, and the conditions they apply.
 */
class TaggingRuleControllerTest extends AbstractApplicationTest {

    /**
     * Fixed organization id under which the agent row is inserted; the same literal is used in
     * ScheduledJobsTest.
     */
    private static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired JdbcTemplate jdbc;

    @Test
    void ruleIsSavedTestedExportedImportedBackEditedAndDeleted() throws Exception {
        HttpHeaders headers = logInAsSuperUser();
        // A random agent id makes both the system id and the tag name unique, so ruleNamed cannot
        // pick up a rule left by another run, since it returns the first match by name.
        String agentId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, additional_data)"
            + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', 443, 'user', '{}')", agentId, DEFAULT_ORGANIZATION, "TAG-" + agentId);
        String tag = "Orders-" + agentId;
        // Map.of rejects null values, so every field sent must be given a non-null value.
        Map<String, Object> rule = Map.of("tagName", tag, "objectType", "BINARY_PARAMETER", "condition", "//Service[contains(., 'order')]",
            "agentIds", List.of(agentId), "applyOnSynchronization", true);

        assertThat(call(HttpMethod.POST, "", rule, headers).getBody()).contains("Tag " + tag + " was successfully created.");
        JsonNode saved = ruleNamed(headers, tag);
        // The saved rule reports its agents as objects carrying systemId, resolved from the plain
        // agentIds list that was posted.
        assertThat(saved.path("agents").get(0).path("systemId").asText()).isEqualTo("TAG-" + agentId);

        String test = call(HttpMethod.POST, "/test-expression", Map.of("condition", rule.get("condition"),
            "payload", "<I><Service>/order/in</Service></I>"), headers).getBody();
        // The result is wrapped in data; the payload's Service text "/order/in" contains "order",
        // so the predicate selects a node and the answer is true.
        assertThat(MAPPER.readTree(test).path("data").asBoolean()).isTrue();

        HttpHeaders exportHeaders = new HttpHeaders();
        exportHeaders.putAll(headers);
        // Asking for octet-stream makes the export come back as raw bytes, which are then parsed
        // as a JSON array.
        exportHeaders.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM));
        byte[] export = restTemplate.exchange("/api/tagging-rule/export", HttpMethod.POST,
            new HttpEntity<>(List.of(saved.path("id").asText()), exportHeaders), byte[].class).getBody();
        JsonNode exported = MAPPER.readTree(export);
        // In the export, agents are referred to by their system ids ("TAG-" plus the agent id)
        // rather than by agent ids.
        assertThat(exported.get(0).path("agentSystemIds").get(0).asText()).isEqualTo("TAG-" + agentId);

        call(HttpMethod.DELETE, "/" + saved.path("id").asText(), null, headers);
        // After the delete the list holds no rule with this tag, so ruleNamed falls through and
        // returns null.
        assertThat(ruleNamed(headers, tag)).isNull();
        // The exported JSON tree is posted back unchanged as the import body.
        assertThat(call(HttpMethod.POST, "/import", exported, headers).getBody()).contains("1 tagging rules were imported.");
        JsonNode imported = ruleNamed(headers, tag);
        assertThat(imported.path("condition").asText()).isEqualTo(rule.get("condition"));

        // The update addresses the imported rule by its id and leaves out applyOnSynchronization;
        // only the condition is checked afterwards.
        Map<String, Object> edited = Map.of("id", imported.path("id").asText(), "tagName", tag, "objectType", "BINARY_PARAMETER",
            "condition", "//Interface", "agentIds", List.of(agentId));
        call(HttpMethod.PUT, "", edited, headers);
        assertThat(ruleNamed(headers, tag).path("condition").asText()).isEqualTo("//Interface");
    }

    @Test
    void ruleWithAnInvalidConditionIsRefused() throws Exception {
        // "//Service[" has an unclosed predicate, so it cannot compile as XPath; the empty
        // agentIds list keeps the request otherwise complete.
        ResponseEntity<String> response = call(HttpMethod.POST, "", Map.of("tagName", "Broken", "objectType", "CPI_IFLOW",
            "condition", "//Service[", "agentIds", List.of()), logInAsSuperUser());

        // Only asserts that the status is not 200, not which error status is returned.
        assertThat(response.getStatusCode()).isNotEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).contains("not a valid XPath expression");
    }

    @Test
    void conditionsHoldOnMatchingXmlOnlyForTheRulesTypeAndAgents() {
        byte[] xml = "<I><Interface><Service>/order</Service></Interface></I>".getBytes(StandardCharsets.UTF_8);
        // A location path is true when it selects at least one node. The count expression
        // evaluates to a boolean, which is false here with one Service element.
        assertThat(TaggingService.checkCondition("//Service", xml)).isTrue();
        assertThat(TaggingService.checkCondition("count(//Service) > 1", xml)).isFalse();
        // Input that is not XML yields false rather than an exception.
        assertThat(TaggingService.checkCondition("//Service", "not xml".getBytes(StandardCharsets.UTF_8))).isFalse();

        TaggingRule rule = new TaggingRule();
        rule.setObjectType(TrackedObjectType.BINARY_PARAMETER);
        TrackedObject parameter = new TrackedObject();
        parameter.setObjectType(TrackedObjectType.BINARY_PARAMETER);
        parameter.setAgentId("a1");
        TrackedObject iflow = new TrackedObject();
        iflow.setObjectType(TrackedObjectType.CPI_IFLOW);
        // A rule with no agents set applies to any object of its type. After the rule is limited
        // to agent a2, the parameter of agent a1 no longer matches, even though its type still
        // does.
        assertThat(TaggingService.isApplicable(rule, parameter)).isTrue();
        assertThat(TaggingService.isApplicable(rule, iflow)).isFalse();
        com.garravan.irt.common.model.Agent otherAgent = new com.garravan.irt.common.model.Agent();
        otherAgent.setId("a2");
        rule.setAgents(List.of(otherAgent));
        assertThat(TaggingService.isApplicable(rule, parameter)).isFalse();
    }

    /**
     * Linear scan over the list's data array. It returns the first rule with the exact tag name,
     * or null when none matches.
     */
    private JsonNode ruleNamed(HttpHeaders headers, String tag) throws Exception {
        for (JsonNode rule : MAPPER.readTree(call(HttpMethod.GET, "", null, headers).getBody()).path("data")) {
            if (rule.path("tagName").asText().equals(tag)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * A null body sends the headers alone, which is how the GET and DELETE calls are made.
     */
    private ResponseEntity<String> call(HttpMethod method, String path, Object body, HttpHeaders headers) {
        return restTemplate.exchange("/api/tagging-rule" + path, method, new HttpEntity<>(body, headers), String.class);
    }
}
