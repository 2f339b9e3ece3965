/*
 * Drives CPI regression tests end to end through the program's Camel routes and checks the outcome
 * by polling the database. Each test sets up CpiRegressionScenario instances and runs the suite
 * runner route. It then waits in fixed 100 ms steps for the message run, the compared test run
 * result or the report to appear. A helper that gives up throws an AssertionError naming the row
 * it waited for, except awaitSent, which returns the last row it read.
 */
package com.garravan.irt.testing;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The regression test of an integration flow from the program's routes: the test suite runner
 * creates the test run, its message goes to the tenant, the result the tenant produced is compared
 * with the expected message and the test run gets its status and report.
 */
class RegressionTestTest extends AbstractApplicationTest {

    /**
     * Both scenarios of the second test use this one organization, so a single suite run starts
     * both test runs.
     */
    private static final String ORG = "00000000-0000-0000-0000-000000000001";

    @Autowired JdbcTemplate jdbc;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired MessageDao messageDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired TestRunResultDao testRunResultDao;

    @Test
    void aTestSuiteRunSendsTheTestCaseMessageToTheTenantWhichLogsIt() throws Exception {
        CpiRegressionScenario scenario = new CpiRegressionScenario(jdbc, messageDao, blobStoreEntryDao, newOrganization(), "<Order><Id>7</Id></Order>", "<Order><Id>7</Id></Order>");

        scenario.runTestSuite(producerTemplate);

        String testRunId = scenario.testRunId();
        // The runner call can return before sending has finished, which is why the test waits for
        // the external message id.
        Map<String, Object> messageRun = awaitSent(testRunId);
        assertThat(messageRun).containsEntry("RUN_STATUS", "SENT");
        // The test expects the tenant log to carry the correlation id IRT|test run id|inbound
        // message id, and exactly one log must match it.
        List<MessageProcessingLog> logs = scenario.tenant().findMessageProcessingLogs(
            "CorrelationId eq 'IRT|" + testRunId + "|" + scenario.inboundMessage.getId() + "'", new Date());
        assertThat(logs).hasSize(1);
        assertThat(logs.get(0).getIntegrationFlowName()).isEqualTo("Flow");
        assertThat(messageRun).containsEntry("EXTERNAL_MESSAGE_ID", logs.get(0).getMessageGuid());
    }

    /**
     * The test messages go with the content type they were recorded with, and the results are polled
     * when the messages were sent.
     */
    @Test
    void theResultsOfASuiteRunArePolledAndAnEqualOutputPassesAndADifferentOneFailsNamingTheDifference() throws Exception {
        CpiRegressionScenario equal = new CpiRegressionScenario(jdbc, messageDao, blobStoreEntryDao, ORG, "<Order><Id>1</Id></Order>", "<Order><Id>1</Id></Order>");
        CpiRegressionScenario different = new CpiRegressionScenario(jdbc, messageDao, blobStoreEntryDao, ORG, "<Order><Id>2</Id></Order>", "<Order><Id>3</Id></Order>");
        // Only equal runs the suite; the test run of different starts too, because both scenarios
        // share ORG.
        equal.runTestSuite(producerTemplate);

        TestRunResult passed = awaitComparedResult(equal);
        TestRunResult failed = awaitComparedResult(different);

        assertThat(passed.getResultStatus()).isEqualTo(TestRunResultStatus.SUCCESS);
        assertThat(failed.getResultStatus()).isEqualTo(TestRunResultStatus.ERROR);
        ReceivedReportEntryItem comparison = TestRunResult.deserializeCompareResult(
            blobStoreEntryDao.getDecompressedEntry(failed.getCompareResultId(), ORG).getPayload());
        // The flow passes the message through, so the received output keeps Id 2 while the
        // expected message has Id 3. The old-version lines therefore hold the expected 3, and the
        // new-version lines hold the received 2.
        assertThat(comparison.getDifferences().getOldVersionDifferences().get(0).get(0).getSourceLine()).contains("3");
        assertThat(comparison.getDifferences().getNewVersionDifferences().get(0).get(0).getSourceLine()).contains("2");

        // Report generation is triggered once for all of ORG's test runs, and awaitReport then
        // waits until each of the two runs has its Excel report.
        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel, null, "organizationId", ORG);
        assertThat(awaitReport(different.testRunId())).isEqualTo("ERROR");
        assertThat(awaitReport(equal.testRunId())).isEqualTo("SUCCESS");
        HttpHeaders headers = logInAsSuperUser();
        headers.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM));
        byte[] report = restTemplate.exchange("/api/test-run/report/" + different.testRunId() + "/download", HttpMethod.GET,
            new HttpEntity<>(headers), byte[].class).getBody();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report))) {
            // POI indices are zero-based, so these checks read the first and ninth cells of the
            // sheet's eighteenth row.
            assertThat(workbook.getSheetAt(0).getRow(17).getCell(0).getStringCellValue()).isEqualTo("ERROR");
            assertThat(workbook.getSheetAt(0).getRow(17).getCell(8).getStringCellValue()).contains("3");
        }
    }

    /**
     * The status the test run got with its report.
     */
    private String awaitReport(String testRunId) throws InterruptedException {
        // Makes at most 200 reads 100 ms apart, about 20 seconds. The status is returned only once
        // excel_report_id is set. Spring's column map ignores case, so the upper-case keys match
        // the lower-case select.
        for (int i = 0; i < 200; i++) {
            Map<String, Object> testRun = jdbc.queryForMap("SELECT status, excel_report_id FROM test_run WHERE id = ?", testRunId);
            if (testRun.get("EXCEL_REPORT_ID") != null) {
                return (String) testRun.get("STATUS");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Test run " + testRunId + " got no report");
    }

    private Map<String, Object> awaitSent(String testRunId) throws InterruptedException {
        Map<String, Object> messageRun = null;
        // Makes up to 100 tries, about 10 seconds, sleeping before each read. The loop stops as
        // soon as an external message id is present; otherwise it returns the last row read and
        // leaves the failure to the caller's assertions.
        for (int i = 0; i < 100 && (messageRun == null || messageRun.get("EXTERNAL_MESSAGE_ID") == null); i++) {
            Thread.sleep(100);
            messageRun = jdbc.queryForMap("SELECT run_status, external_message_id FROM message_run WHERE test_run_id = ?", testRunId);
        }
        return messageRun;
    }

    private TestRunResult awaitComparedResult(CpiRegressionScenario scenario) throws InterruptedException {
        // The result row is read once without waiting, so it must already exist when this is
        // called; only its compare result id is polled, up to 200 times, 100 ms apart.
        String resultId = jdbc.queryForObject("SELECT id FROM test_run_result WHERE test_run_id = ?", String.class, scenario.testRunId());
        for (int i = 0; i < 200; i++) {
            TestRunResult result = testRunResultDao.getById(resultId, false);
            if (result.getCompareResultId() != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Result " + resultId + " was not compared");
    }
}
