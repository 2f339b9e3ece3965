/*
 * Exercises two service paths against the database of a fresh organization. The deletion test
 * seeds two test runs and gives one of them a result with its payload blob, a message run linked
 * to that result, and a recording request. It then deletes that run by id and checks that every
 * dependent table is emptied while the other run survives. The creation test sends a one-model
 * recording request for an unlicensed organization and checks that the LicenseException leaves
 * neither a recording request nor a testing template behind. count and the insert helpers work per
 * organization.
 */
package com.garravan.irt.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class TestRunServiceTest extends AbstractApplicationTest {

    @Autowired
    private TestRunService testRunService;

    @Autowired
    private RecordingRequestService recordingRequestService;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void deleteByIdsRemovesTheRunsWithTheirResultsMessageRunsRecordingsAndBlobs() {
        String org = newOrganization();
        String objectId = insertCpiObject(org, newCpiAgent(org));
        // kept has no dependent rows; it shows that deletion is limited to the ids given.
        String kept = insertTestRun(org);
        String deleted = insertTestRun(org);
        String resultId = insertResultWithMessageRun(org, deleted);
        // The recording request refers to the deleted run through test_run_id, so it must go with
        // that run.
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, test_run_id, state, message_count, has_confidential_data)"
            + " VALUES (?, ?, ?, ?, 'STARTED', 1, FALSE)", UUID.randomUUID().toString(), org, objectId, deleted);

        testRunService.deleteByIds(List.of(deleted), org);

        assertThat(jdbc.queryForList("SELECT id FROM test_run WHERE organization_id = ?", String.class, org)).containsExactly(kept);
        // Only the deleted run had rows in these tables, so every organization-filtered count must
        // drop to zero.
        assertThat(count("test_run_result", org)).isZero();
        assertThat(count("message_run", org)).isZero();
        assertThat(count("recording_request", org)).isZero();
        assertThat(count("blob_store_entry", org)).isZero();
        // The link table has no organization_id column, so it is checked by the result id instead.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM message_run_to_test_run_result_link WHERE test_run_result_id = ?", Integer.class, resultId)).isZero();
    }

    @Test
    void recordingCreationIsRefusedWithoutLicenseBeforeAnythingIsStored() {
        // No insertLicense here, so the organization stays unlicensed.
        String org = newOrganization();
        RecordingRequestModelV1 model = new RecordingRequestModelV1();
        model.setAgentObjectId(insertCpiObject(org, newCpiAgent(org)));
        model.setRecordingConfiguration(new RecordingConfigurationV1());
        // The model names a new testing template, so the test can also check that no
        // testing_template row was stored.
        model.setNewTestingTemplateTitle("Suite");
        RecordingRequestCreationRequestV1 request = new RecordingRequestCreationRequestV1();
        request.getRecordingRequestModels().add(model);

        // The licence check must fail before any row is written, which the two zero counts below
        // confirm.
        assertThatThrownBy(() -> recordingRequestService.createRecordingRequests(request, org)).isInstanceOf(LicenseException.class);
        assertThat(count("recording_request", org)).isZero();
        assertThat(count("testing_template", org)).isZero();
    }

    /**
     * Inserts a payload blob, a result of the run that points at it, a SENT message run of the
     * same run and the link between the two; it returns the result id so the link can be checked
     * after the deletion.
     */
    private String insertResultWithMessageRun(String org, String testRunId) {
        String payloadId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, payload, payload_size, compressed) VALUES (?, ?, ?, 1, FALSE)",
            payloadId, org, new byte[]{1});
        String resultId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_run_result (id, organization_id, test_run_id, payload_id, covered_by_report, duration, has_confidential_data, mpl_attachment)"
            + " VALUES (?, ?, ?, ?, FALSE, 0, FALSE, FALSE)", resultId, org, testRunId, payloadId);
        String messageRunId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO message_run (id, organization_id, test_run_id, run_status, aggregation) VALUES (?, ?, ?, 'SENT', FALSE)",
            messageRunId, org, testRunId);
        jdbc.update("INSERT INTO message_run_to_test_run_result_link (message_run_id, test_run_result_id) VALUES (?, ?)", messageRunId, resultId);
        return resultId;
    }

    private String insertTestRun(String org) {
        String id = UUID.randomUUID().toString();
        // A bare run: only the id, organization and confidential flag are set.
        jdbc.update("INSERT INTO test_run (id, organization_id, has_confidential_data) VALUES (?, ?, FALSE)", id, org);
        return id;
    }


    private int count(String table, String org) {
        // table is placed into the SQL text, so it must name a table with an organization_id
        // column.
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE organization_id = ?", Integer.class, org);
    }
}
