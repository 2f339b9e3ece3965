/*
 * Each test runs in a fresh licensed organization with an administrator session and a CPI agent.
 * It inserts rows directly with JdbcTemplate, posts a JSON filter to an export endpoint and checks
 * the CSV text. The export helper also requires status 200 and an attachment named by the export,
 * eight digits, a dash and six digits. Every CSV begins with a "sep=;" line, and its fields are
 * separated by semicolons. Row IDs come from id(), which ties them to the organization so that
 * tests do not collide.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The CSV exports of /api/csv-export, each on data of an organization of its own.
 */
class CsvExportControllerTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;

    private String org;
    private HttpHeaders headers;

    /**
     * An administrator of a new licensed organization with a CPI agent.
     */
    @BeforeEach
    void logInToNewOrganization() throws Exception {
        org = newOrganization();
        insertLicense(org);
        headers = logInAsAdminOf(org);
        // The export bodies are JSON filters, and accepting any media type lets the CSV response
        // through.
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.ALL));
        // The agent's ID, id("cpi"), is the agent that later inserts and export paths refer to.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, has_confidential_data, secured_test_system, virtual) "
            + "VALUES (?, ?, 'DEV', 'CPI', FALSE, FALSE, FALSE)", id("cpi"), org);
    }

    @Test
    void exportsTestCasesTestRunsAndTestSuiteRuns() {
        // The "Flow" and "IFLOW" columns expected below are not set anywhere in this test, so they
        // come from the object that insertCpiObject creates.
        String objectId = insertCpiObject(org, id("cpi"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The title contains the separator, so the expected CSV wraps it in quotes: "Order; copy".
        jdbc.update("INSERT INTO test_case (id, organization_id, title, agent_object_id, agent_system_id, message, partner, test_case_type, "
            + "creation_date, has_confidential_data) VALUES (?, ?, 'Order; copy', ?, 'DEV', 'ORDERS', 'ACME', 'REGRESSION', ?, FALSE)", id("tc"), org, objectId, now);
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, scheduled, email_notification, use_default_test_systems) "
            + "VALUES (?, ?, 'Nightly', TRUE, FALSE, FALSE)", id("ts"), org);
        // The suite run records one test case and one failure, with status FAILED, and these
        // values appear in the suite exports.
        jdbc.update("INSERT INTO testing_template_run (id, organization_id, testing_template_id, run_date, run_by, test_case_count, successful_count, "
            + "errored_count, not_compared_count, unfinished_count, failed_count, timeout_elapsed_count, result_status, should_be_sent_by_email, "
            + "sent_by_email, result_notification_delay) VALUES (?, ?, ?, ?, 'me', 1, 0, 0, 0, 0, 1, 0, 'FAILED', FALSE, FALSE, 0)", id("tsr"), org, id("ts"), now);
        // The run links the test case, the object and the suite run. Its status FAILED and
        // duration 42 show up in the test-case row, so that export includes this run's data.
        jdbc.update("INSERT INTO test_run (id, organization_id, test_case_id, test_object_id, testing_template_run_id, run_date, run_by, duration, "
            + "status, test_case_type, has_confidential_data) VALUES (?, ?, ?, ?, ?, ?, 'me', 42, 'FAILED', 'REGRESSION', FALSE)",
            id("tr"), org, id("tc"), objectId, id("tsr"), now);

        // The filters match parts of values regardless of case: "order" finds "Order; copy",
        // "fail" finds FAILED and "night" finds Nightly.
        assertThat(export("/test-cases/filter", "{\"TITLE\":\"order\"}", "test-cases")).startsWith("sep=;\nTitle;Test case type;")
            .contains("\n\"Order; copy\";REGRESSION;DEV;Flow;IFLOW;ORDERS;ACME;;0;0;1;FAILED;42;");
        assertThat(export("/test-runs/filter", "{\"STATUS\":\"fail\"}", "test-runs"))
            .contains("\n\"Order; copy\";REGRESSION;DEV;Flow;DEV;Flow;Nightly;ORDERS;ACME;FAILED;me;");
        assertThat(export("/test-suites/filter", "{\"TITLE\":\"night\"}", "test-suites")).contains("\nNightly;;;;true;false;false;0;1;FAILED\n");
        // The search endpoint takes a lowercase "title" key with the full title, yet it yields the
        // same row as the filter.
        assertThat(export("/test-suites/search", "{\"title\":\"Nightly\"}", "test-suites")).contains("\nNightly;;;;true;false;false;0;1;FAILED\n");
        // The suite run ID is taken from the path, and the body is empty.
        assertThat(export("/test-suite-runs/" + id("tsr"), "{}", "test-suite-runs"))
            .contains("Test suite;Run date;").contains("\nNightly;").contains(";me;FAILED;1;0;1;0;0;0;0;false\n");
    }

    @Test
    void exportsTrackedObjectsAndB2bScenariosOfAnAgent() {
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, displayed_name, object_type, registry_type, version, "
            + "change_by, deleted) VALUES (?, ?, ?, ?, 'Order_B2B', 'Orders', 'CLOUD_B2B_SCENARIO', 'CLOUD_TPM', '1.0.2', 'dev', FALSE)",
            id("to"), org, id("cpi"), id("group"));

        assertThat(export("/tracked-objects/last-objects", "{\"trackedObjectsRequest\":{\"NAME\":\"order\"}}", "tracked-objects"))
            .contains("\nOrder_B2B;Orders;CLOUD_B2B_SCENARIO;CLOUD_TPM;;1.0.2;dev;;false\n");
        // The whole body is compared, so the agent's B2B export holds exactly the header and this
        // one scenario. Its last change date is empty because no date was inserted.
        assertThat(export("/b2b-scenarios/" + id("cpi"), "{}", "b2b-scenarios"))
            .isEqualTo("sep=;\nName;Displayed name;Version;Changed by;Last change date\nOrder_B2B;Orders;1.0.2;dev;\n");
    }

    @Test
    void exportsMonitoredMessagesOfAnAgent() {
        String objectId = insertCpiObject(org, id("cpi"));
        // The chain runs from monitor to message to metadata. The metadata's sender, receiver and
        // flow name fill the last three columns of the exported row.
        jdbc.update("INSERT INTO integration_object_monitor (id, organization_id, agent_id, integration_object_id) VALUES (?, ?, ?, ?)",
            id("mon"), org, id("cpi"), objectId);
        jdbc.update("INSERT INTO monitored_message (id, organization_id, integration_object_monitor_id, agent_id, message_id, status, registration_date) "
            + "VALUES (?, ?, ?, ?, 'MPL-1', 'FAILED', ?)", id("mm"), org, id("mon"), id("cpi"), new Timestamp(System.currentTimeMillis()));
        jdbc.update("INSERT INTO cpi_monitored_message_metadata (id, organization_id, monitored_message_id, integration_flow_name, sender, receiver) "
            + "VALUES (?, ?, ?, 'Flow', 'Shop', 'ERP')", id("md"), org, id("mm"));

        // The agent is chosen in the JSON body rather than in the path.
        assertThat(export("/monitored-messages", "{\"agentId\":\"" + id("cpi") + "\",\"STATUS\":\"fail\"}", "monitored-messages"))
            .startsWith("sep=;\nPlatform;Message ID;Status;Post processing status;Registration date;Sender;Receiver;Interface or integration flow\n")
            .endsWith(";Shop;ERP;Flow\n").contains("\nCPI;MPL-1;FAILED;;");
    }

    @Test
    void answersNotFoundForAnUnknownTransportOrTestSuiteRun() {
        // An unknown transport ID gives 404, with a message that names the ID.
        ResponseEntity<String> response = restTemplate.postForEntity("/api/csv-export/T-404/changes-overview",
            new HttpEntity<>("{\"changes\":[]}", headers), String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(response.getBody()).contains("Cannot find Transport by T-404");
        assertThat(restTemplate.postForEntity("/api/csv-export/test-suite-runs/none/test-runs", new HttpEntity<>("{}", headers), String.class)
            .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    /**
     * An id of this test's organization.
     */
    private String id(String name) {
        // The first 13 characters of the organization ID are appended, so org must be at least
        // that long. "tc" becomes "tc-" followed by those characters, and each test gets its own
        // IDs.
        return name + "-" + org.substring(0, 13);
    }

    /**
     * The CSV of the export, checking that it comes as a download of that name.
     */
    private String export(String path, String body, String fileName) {
        ResponseEntity<String> response = restTemplate.postForEntity("/api/csv-export" + path, new HttpEntity<>(body, headers), String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The pattern requires the given name, a dash, eight digits, a dash, six digits and
        // ".csv".
        assertThat(response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).matches("attachment; filename=\"" + fileName + "-\\d{8}-\\d{6}\\.csv\"");
        return response.getBody();
    }
}
