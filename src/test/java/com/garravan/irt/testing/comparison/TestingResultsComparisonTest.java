/*
 * Sends received test run results through the comparison route and checks the header and property
 * comparison service on its own. The first test seeds an organization and a test case with plain
 * SQL, then a test run and an expected outbound message with a compressed XML payload. It inserts
 * two RECEIVED results against that message and sends each result id to the direct endpoint.
 * awaitComparison then polls each result until it carries a comparison-result blob, and the test
 * checks the diff flag and the final status. insertXmlPayload stores both the expected payload and
 * the received payloads, so all of them are kept in the same compressed XML form.
 */
package com.garravan.irt.testing.comparison;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A received test run result goes through the comparison route as the message handlers send it.
 */
class TestingResultsComparisonTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired TestRunMapper testRunMapper;
    @Autowired MessageDao messageDao;
    @Autowired TestRunResultDao testRunResultDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired MessagePropertiesComparisonService messagePropertiesComparisonService;

    @Test
    void receivedResultsAreComparedWithTheExpectedMessageAndTheOutcomeIsStored() throws Exception {
        // A fresh organization id per run keeps the rows created here apart from rows that other
        // tests write to the same database.
        String org = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO organization (id, name, active) VALUES (?, ?, TRUE)", org, "org " + org);
        String testCaseId = UUID.randomUUID().toString();
        // The test run, the expected message and the results all point at this test case through
        // testCaseId.
        jdbc.update("INSERT INTO test_case (id, organization_id, title, message, partner) VALUES (?, ?, 'case', 'ORDERS', 'P1')", testCaseId, org);

        TestRun testRun = new TestRun();
        testRun.setOrganizationId(org);
        testRun.setTestCaseId(testCaseId);
        // The additional data must be set before serializeAdditionalData, because insert stores
        // only the serialized form; a setter called after serializing would not be saved.
        testRun.getDeserializedAdditionalData().setUsedTestConfiguration(IntegrationObject.TestConfiguration.builder().build());
        testRun.serializeAdditionalData();
        testRunMapper.insert(testRun);

        Message expected = new Message();
        expected.setOrganizationId(org);
        expected.setTestCaseId(testCaseId);
        expected.setDirection(Direction.OUTBOUND);
        expected.setPayloadId(insertXmlPayload(org, "<a><b>1</b></a>"));
        expected.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        expected.serializeAdditionalData();
        messageDao.insert(expected);

        // "same" differs from the expected "<a><b>1</b></a>" only in line breaks and indentation,
        // so it must compare as equal; "different" changes the value 1 to 2.
        String same = insertReceivedResult(org, testRun.getId(), expected.getId(), "<a>\n  <b>1</b>\n</a>");
        String different = insertReceivedResult(org, testRun.getId(), expected.getId(), "<a><b>2</b></a>");
        for (String resultId : List.of(same, different)) {
            // Only the result id travels as the body; the organization and test run ids go as
            // headers. The comparison finishes later on the route's consumers, which is why the
            // assertions poll instead of reading right after the send.
            producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", resultId, Map.of(
                "throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", true,
                "organizationId", org,
                "testRunId", testRun.getId()));
        }

        // Each status is read after awaitComparison returns, so it reflects the stored outcome: no
        // diff leads to SUCCESS, and a diff leads to ERROR.
        assertThat(awaitComparison(same).getDifferences().isDiffExists()).isFalse();
        assertThat(testRunResultDao.getById(same, false).getResultStatus()).isEqualTo(TestRunResultStatus.SUCCESS);
        assertThat(awaitComparison(different).getDifferences().isDiffExists()).isTrue();
        assertThat(testRunResultDao.getById(different, false).getResultStatus()).isEqualTo(TestRunResultStatus.ERROR);
    }

    @Test
    void defaultCpiHeadersAreIgnoredUnlessSentForcibly() {
        // The correlation header differs between the two maps ("1" against "2"). "Id (Header)" and
        // "ID (HEADER)" differ only in case, and "Only (Property)" exists only in the expected
        // map.
        Map<String, String> expected = Map.of("SAP_MplCorrelationId (Header)", "1", "Id (Header)", "a", "Only (Property)", "x");
        Map<String, String> actual = Map.of("SAP_MplCorrelationId (Header)", "2", "ID (HEADER)", "a");

        // With empty ignore and force lists, only the property missing from actual is reported.
        // The differing correlation header is skipped by default, and the two Id keys match
        // regardless of case.
        assertThat(messagePropertiesComparisonService.compareMessageProperties(expected, actual, List.of()))
            .containsExactly("Property Only (Property) was found only in the expected message.");
        // Ignoring "only", written in lower case, drops the property message. Forcing
        // SAP_MplCorrelationId brings its value difference back, quoted with the expected value
        // first.
        assertThat(messagePropertiesComparisonService.compareMessageProperties(expected, actual, List.of("only"), List.of("SAP_MplCorrelationId")))
            .containsExactly("Property SAP_MplCorrelationId (Header) has different values: '1' (expected) and '2' (actual).");
    }

    /**
     * Stores the XML as a MESSAGE_PAYLOAD blob marked with file type XML and returns the generated
     * id for use as a payloadId. The payload and the serialized metadata are set before compress()
     * and insert, so the stored entry is the compressed one.
     */
    private String insertXmlPayload(String org, String xml) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(org);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(xml.getBytes(StandardCharsets.UTF_8));
        entry.getDeserializedAdditionalData().setFileType(FileType.XML);
        entry.serializeAdditionalData();
        entry.compress();
        blobStoreEntryDao.insert(entry);
        return entry.getId();
    }

    /**
     * Creates a RECEIVED, EXACTLY_ONCE result at stage AFTER_SENDER_MAPPING that points at the
     * expected message, with its own XML payload and CPI as the source platform. It returns the
     * result id that the route is given.
     */
    private String insertReceivedResult(String org, String testRunId, String expectedMessageId, String xml) {
        TestRunResult result = new TestRunResult();
        result.setOrganizationId(org);
        result.setTestRunId(testRunId);
        result.setExpectedMessageId(expectedMessageId);
        result.setResultStatus(TestRunResultStatus.RECEIVED);
        result.setProcessingType(ProcessingType.EXACTLY_ONCE);
        result.setStage(MessageProcessingStage.AFTER_SENDER_MAPPING);
        result.setPayloadId(insertXmlPayload(org, xml));
        result.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        result.serializeAdditionalData();
        testRunResultDao.insert(result);
        return result.getId();
    }

    /**
     * The comparison runs on the route's own consumers; waits for the stored comparison result.
     */
    private ReceivedReportEntryItem awaitComparison(String testRunResultId) throws Exception {
        // Polls up to 100 times with a 100 ms pause, so it waits about 10 seconds before the
        // AssertionError below.
        for (int i = 0; i < 100; i++) {
            TestRunResult result = testRunResultDao.getById(testRunResultId, false);
            // A compareResultId marks the comparison as done. The referenced blob is decompressed
            // and must be a COMPARISON_RESULT, and its payload is deserialized into the report
            // item.
            if (result.getCompareResultId() != null) {
                BlobStoreEntry stored = blobStoreEntryDao.getDecompressedEntry(result.getCompareResultId(), result.getOrganizationId());
                assertThat(stored.getEntryType()).isEqualTo(BlobStoreEntryType.COMPARISON_RESULT);
                return TestRunResult.deserializeCompareResult(stored.getPayload());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Test run result " + testRunResultId + " was not compared");
    }
}
