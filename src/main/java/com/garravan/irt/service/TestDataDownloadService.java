/*
 * Builds the ZIP download of one test run in memory. createTestRunResultsExport collects payloads
 * into the three maps of a TestRunResultsExport: the test case's inbound messages, its other
 * messages as expected outputs, and the test run's results as actual outputs. It then writes each
 * map as one folder with writeFolder. putPayload is the single place where a payload is loaded,
 * decompressed, given a file extension by its detected type and filed under its name.
 */
package com.garravan.irt.service;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testrun.TestRunResultsExport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Downloads of testing data: the payloads of a test run as a ZIP archive with the folders
 * "inbound" (the messages sent), "expected" (the expected outbound messages of the test case) and
 * "actual" (the results received), each file named after its message group and message.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestDataDownloadService {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The whole archive is held in memory and returned as bytes; batchMode is passed to every DAO
     * call.
     */
    public byte[] createTestRunResultsExport(String testRunId, String organizationId, boolean batchMode) throws IOException {
        log.debug("#createTestRunResultsExport(String testRunId, String organizationId): {}, {}", testRunId, organizationId);
        // The test run is looked up within the organization, so an id of another organization is
        // treated as not found.
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        // LinkedHashMaps keep insertion order, so entries appear in the archive in the order the
        // DAOs returned them.
        TestRunResultsExport export = new TestRunResultsExport(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        // The messages come from the test run's test case, not from the run itself.
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        for (Message message : messageDao.searchByCriteria(messageSearchCriteria, batchMode)) {
            // Only INBOUND goes to "inbound"; every other direction, and a missing one, is filed
            // as expected.
            Map<String, BlobStoreEntry> folder = Direction.INBOUND.equals(message.getDirection())
                ? export.getInboundFileNameToPayload() : export.getExpectedFileNameToPayload();
            putPayload(folder, message.getGroupId(), message.getId(), message.getPayloadId(), organizationId, batchMode);
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        // Results are selected by test run id alone, the only run in this export.
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        for (TestRunResult testRunResult : testRunResults) {
            putPayload(export.getActualFileNameToPayload(), testRunResult.getGroupId(), testRunResult.getId(), testRunResult.getPayloadId(), organizationId, batchMode);
        }

        // Closing the ZipOutputStream at the end of the try block writes the archive's closing
        // data, so toByteArray must come after the block and not inside it.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            writeFolder(zip, "inbound", export.getInboundFileNameToPayload());
            writeFolder(zip, "expected", export.getExpectedFileNameToPayload());
            writeFolder(zip, "actual", export.getActualFileNameToPayload());
        }
        return zipped.toByteArray();
    }

    /**
     * Messages and results without a payload (not received yet) are left out.
     */
    private void putPayload(Map<String, BlobStoreEntry> folder, String groupId, String id, String payloadId, String organizationId, boolean batchMode) throws IOException {
        // Nothing is added for a missing payload id or a missing blob entry; the export leaves
        // that file out instead of failing.
        if (payloadId == null) {
            return;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (payloadEntry == null) {
            return;
        }
        // Decompressed first, because both the type detection and the bytes written to the archive
        // use the payload itself.
        payloadEntry.decompress();
        String extension = DocumentHelper.getExtensionByFileType(DocumentHelper.identifyFileType(payloadEntry.getPayload()));
        // Example: group "g1", id "m7" and detected extension "xml" give "g1_m7.xml". A second
        // payload with the same name replaces the first in the map.
        folder.put(String.format("%s_%s.%s", groupId, id, extension), payloadEntry);
    }

    private static void writeFolder(ZipOutputStream zip, String folderName, Map<String, BlobStoreEntry> fileNameToPayload) throws IOException {
        for (Map.Entry<String, BlobStoreEntry> file : fileNameToPayload.entrySet()) {
            // The folder name is a path prefix inside the archive, so "inbound/g1_m7.xml" shows up
            // in the folder "inbound".
            zip.putNextEntry(new ZipEntry(folderName + "/" + file.getKey()));
            zip.write(file.getValue().getPayload());
            zip.closeEntry();
        }
    }
}
