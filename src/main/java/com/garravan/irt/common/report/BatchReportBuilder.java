/*
 * Fills a spreadsheet template with the results of one batch test run and writes it as a workbook.
 * Callers use init with the batch run and its test runs, set options through the chained setters,
 * then call build. build loads the template, prepares one fill style per result status, and fills
 * the summary cells at the top of the first sheet. It then writes one row per test run result
 * below them, copying the template's prototype row each time. Result details come either from the
 * supplied fetcher, keyed by compare result id, or are assembled from the result itself.
 */
package com.garravan.irt.common.report;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.Wrapper;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.core.io.Resource;

@Slf4j
public class BatchReportBuilder extends AbstractReportBuilder {

    /**
     * FastDateFormat is immutable and thread-safe, so one shared instance can serve every builder;
     * HH gives a 24-hour hour even though the pattern also prints an AM/PM marker.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm a");
    private TestingTemplateRun testingTemplateRun;
    /**
     * Sorted in place by fillTestCasesBlock, so the caller's list order changes after build.
     */
    private List<TestRun> testRuns;
    /**
     * Base URL that every in-app hyperlink is built on, so each link is contextUrl followed by a
     * "#/..." route; it is never checked, so an unset value puts "null" at the front of the links.
     */
    private String contextUrl;
    /**
     * When false, results with SUCCESS status are left out of the report and the section label
     * says only failed messages are listed.
     */
    private boolean showSuccessfulMessages = false;
    private Resource template;

    /**
     * Maps a compare result id to a full received entry, including differences; it is used only
     * for results that have a compare result id.
     */
    private Function<String, ReceivedReportEntryItem> receivedEntryFetcher;

    private BatchReportBuilder(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
        this.testingTemplateRun = testingTemplateRun;
        this.testRuns = testRuns;
    }

    public static BatchReportBuilder init(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
        return new BatchReportBuilder(testingTemplateRun, testRuns);
    }

    public BatchReportBuilder contextUrl(String url) {
        this.contextUrl = url;
        return this;
    }

    public BatchReportBuilder showSuccessfulMessages(boolean showSuccessfulMessages) {
        this.showSuccessfulMessages = showSuccessfulMessages;
        return this;
    }

    public BatchReportBuilder template(Resource template) {
        this.template = template;
        return this;
    }

    public BatchReportBuilder receivedEntryFetcher(Function<String, ReceivedReportEntryItem> receivedEntryFetcher) {
        this.receivedEntryFetcher = receivedEntryFetcher;
        return this;
    }

    /**
     * template must be set before this call, because its stream is opened first. The workbook and
     * template stream are closed in finally even if filling fails, but outputStream stays open for
     * the caller.
     */
    public void build(OutputStream outputStream) throws Exception {
        InputStream inputStream = null;
        XSSFWorkbook reportWorkBook = null;
        try {
            inputStream = template.getInputStream();
            reportWorkBook = new XSSFWorkbook(inputStream);

            // Each status gets its own cell style, created once per workbook and shared by every
            // row, which avoids creating a new style per cell.
            Map<TestRunResultStatus, XSSFCellStyle> stylesMap = new HashMap<>();
            stylesMap.put(TestRunResultStatus.NOT_RECEIVED, getStyle(reportWorkBook, 255, 255, 255));
            stylesMap.put(TestRunResultStatus.RECEIVED, getStyle(reportWorkBook, 210, 255, 199));
            stylesMap.put(TestRunResultStatus.UNEXPECTED, getStyle(reportWorkBook, 255, 200, 117));
            stylesMap.put(TestRunResultStatus.NOT_COMPARED, getStyle(reportWorkBook, 77, 238, 255));
            stylesMap.put(TestRunResultStatus.SUCCESS, getStyle(reportWorkBook, 0, 255, 34));
            stylesMap.put(TestRunResultStatus.ERROR, getStyle(reportWorkBook, 255, 141, 141));

            XSSFSheet reportSheet = reportWorkBook.getSheetAt(0);

            fillReport(reportSheet, stylesMap, getLinkStyle(reportWorkBook));
            reportWorkBook.write(outputStream);
        } finally {
            if (reportWorkBook != null) {
                reportWorkBook.close();
            }
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Builds a solid-fill, thin-bordered, centred style whose fill colour comes from the given RGB
     * values, each 0 to 255, with alpha fixed at 64.
     */
    private XSSFCellStyle getStyle(XSSFWorkbook workbook, int r, int g, int b) {
        XSSFCellStyle style = workbook.createCellStyle();

        Color color = new Color(r, g, b, 64);
        // Passes the workbook's indexed colour table so the custom colour is resolved against this
        // workbook's palette.
        style.setFillForegroundColor(new XSSFColor(color, workbook.getStylesSource().getIndexedColors()));
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        return style;
    }

    /**
     * Writes fixed template positions: the title in row 0, the run summary values in column 1 of
     * rows 3 to 11, and the section label in row 14. The template must already have these rows and
     * cells, because getRow and getCell return existing ones.
     */
    private void fillReport(XSSFSheet reportSheet, Map<TestRunResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
        log.debug("Filling batch report");

        reportSheet.getRow(0).getCell(0)
            .setCellValue(getStringForWritingToCell(String.format("REPORT ON TEST RUN ON %s BY %s", DATE_FORMAT.format(testingTemplateRun.getRunDate()), testingTemplateRun.getRunBy())));

        reportSheet.getRow(3).getCell(1)
            .setCellValue(getStringForWritingToCell(testingTemplateRun.getTestingTemplate().getTitle()));
        reportSheet.getRow(4).getCell(1).setCellValue(testingTemplateRun.getTestCaseCount());

        reportSheet.getRow(5).getCell(1).setCellValue(testingTemplateRun.getTotalRunsCount());
        reportSheet.getRow(6).getCell(1).setCellValue(testingTemplateRun.getSuccessfulCount());
        reportSheet.getRow(7).getCell(1).setCellValue(testingTemplateRun.getErroredCount());
        reportSheet.getRow(8).getCell(1).setCellValue(testingTemplateRun.getNotComparedCount());
        reportSheet.getRow(9).getCell(1).setCellValue(testingTemplateRun.getUnfinishedCount());
        reportSheet.getRow(10).getCell(1).setCellValue(testingTemplateRun.getFailedCount());
        reportSheet.getRow(11).getCell(1).setCellValue(testingTemplateRun.getTimeoutElapsedCount());
        reportSheet.getRow(14).getCell(0).setCellValue(showSuccessfulMessages ? "Processed Messages" : "Processed Failed Messages");

        fillTestCasesBlock(reportSheet, styleMap, linkStyle);
    }

    /**
     * Data rows start at row 19, so they are written after the prototype row 17 and row 18. Once
     * all results are written, rows 17 and 18 are removed and the data is moved up to start at row
     * 17.
     */
    private void fillTestCasesBlock(XSSFSheet reportSheet, Map<TestRunResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
        log.debug("Filling test cases block");

        // Wrapper holds the row counter as a mutable box that the loop advances.
        Wrapper<Integer> currentRowNum = new Wrapper<>(19);
        CreationHelper helper = reportSheet.getWorkbook().getCreationHelper();
        // Orders runs by agent id, test object title, test case id, message, then partner, so rows
        // for one agent and object stay grouped. The first three keys are compared directly and
        // must be non-null; message and partner use StringUtils.compare, which sorts null before
        // any string.
        testRuns.sort((testRun1, testRun2) -> {
            TestRun.AdditionalData testRun1AdditionalData = testRun1.getDeserializedAdditionalData();
            TestRun.AdditionalData testRun2AdditionalData = testRun2.getDeserializedAdditionalData();
            int agentIdCompareResult = testRun1AdditionalData.getTestSystemAgentId().compareTo(testRun2AdditionalData.getTestSystemAgentId());
            if (agentIdCompareResult != 0) {
                return agentIdCompareResult;
            }

            int testObjectTitleCompareResult = testRun1.getTestObjectTitle().compareTo(testRun2.getTestObjectTitle());
            if (testObjectTitleCompareResult != 0) {
                return testObjectTitleCompareResult;
            }

            int testCaseIdCompareResult = testRun1.getTestCaseId().compareTo(testRun2.getTestCaseId());
            if (testCaseIdCompareResult != 0) {
                return testCaseIdCompareResult;
            }

            int messageCompareResult = StringUtils.compare(testRun1.getMessage(), testRun2.getMessage());
            if (messageCompareResult != 0) {
                return messageCompareResult;
            }

            return StringUtils.compare(testRun1.getPartner(), testRun2.getPartner());
        });
        testRunsLoop:
        for (TestRun testRun : testRuns) {
            // Results within a run are ordered by inbound message id, with results that have none
            // placed last.
            testRun.getTestRunResults().sort(Comparator.comparing(TestRunResult::getInboundMessageId, Comparator.nullsLast(Comparator.naturalOrder())));
            for (TestRunResult testRunResult : testRun.getTestRunResults()) {
                // Skipped results consume no row, so the row counter advances only for results
                // that are written.
                if (!showSuccessfulMessages && TestRunResultStatus.SUCCESS.equals(testRunResult.getResultStatus())) {
                    continue;
                }

                Wrapper<Integer> receivedCounter = new Wrapper<>(0);

                ReportEntryItem reportEntryItem = null;
                // With a compare result id, the full entry comes from the fetcher. Without one, a
                // minimal entry is built from the result and its run, with no difference data.
                if (testRunResult.getCompareResultId() != null) {
                    reportEntryItem = receivedEntryFetcher.apply(testRunResult.getCompareResultId());
                } else {
                    reportEntryItem = new ReceivedReportEntryItem();
                    // A not-received result becomes a NotReceivedReportEntryItem and keeps the
                    // expected message id. An unexpected one keeps no expected id, because
                    // fillTestingResult writes no expected outbound link for that status. Any
                    // other status copies both the id and the status.
                    if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
                        reportEntryItem = new NotReceivedReportEntryItem();
                        reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
                    } else if (TestRunResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
                        reportEntryItem.setTestRunResultStatus(TestRunResultStatus.UNEXPECTED);
                    } else {
                        reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
                        reportEntryItem.setTestRunResultStatus(testRunResult.getResultStatus());
                    }
                    reportEntryItem.setTestRunResultId(testRunResult.getId());
                    reportEntryItem.setMessageTitle(Message.buildTitleFromAdditionalData(testRunResult.getDeserializedAdditionalData()));
                    reportEntryItem.setProcessingType(testRunResult.getProcessingType());
                    reportEntryItem.setStage(testRunResult.getStage());
                    reportEntryItem.setMessageType(testRunResult.getMessageType());
                    reportEntryItem.setMessage(testRun.getMessage());
                    reportEntryItem.setPartner(testRun.getPartner());
                    reportEntryItem.setExternalMessageId(testRunResult.getExternalMessageId());
                }

                // row 17 of the template is the prototype row for each result
                reportSheet.copyRows(17, 17, currentRowNum.getItem(), new CellCopyPolicy());
                // copyRows has just created this row from the prototype, so all its cells exist
                // and the getCell calls below do not return null.
                XSSFRow currentRow = reportSheet.getRow(currentRowNum.getItem());
                fillTestingResult(helper, currentRow, receivedCounter, testRunResult.getInboundMessageId(), reportEntryItem, testRun, styleMap, linkStyle, testRunResult.isHasConfidentialData());
                currentRowNum.setItem(currentRowNum.getItem() + 1);

                // Stops after the row at index 5017 is written: rows 19 to 5017 hold at most 4999
                // results. The labelled break also leaves the outer loop over test runs.
                if (currentRowNum.getItem() > 5017) {
                    log.warn("Test suite report generation was terminated because max rows limit 5017 is reached.");
                    break testRunsLoop;
                }
            }
        }

        // Row 18 is removed whether or not any result was written.
        reportSheet.removeRow(reportSheet.getRow(18));

        // Only runs when at least one row was written. For example, three results fill rows 19 to
        // 21 and leave the counter at 22; the prototype row 17 is removed and rows 19 to 21 are
        // shifted up by 2 to rows 17 to 19. With no results, the prototype row 17 stays in place.
        if (currentRowNum.getItem() > 19) {
            reportSheet.removeRow(reportSheet.getRow(17));
            reportSheet.shiftRows(19, currentRowNum.getItem() - 1, -2);
        }
    }

    /**
     * Writes one result row column by column, following the Column indexes. Identifiers become
     * hyperlinks into the application, and differences are printed only for SUCCESS or ERROR
     * entries. encodeDifferences comes from the result's confidential-data flag and is only passed
     * on to printDifferences.
     */
    private void fillTestingResult(CreationHelper helper,
                                   XSSFRow currentRow,
                                   Wrapper<Integer> receivedCounter,
                                   String originInboundMessageId,
                                   ReportEntryItem result,
                                   TestRun testRun,
                                   Map<TestRunResultStatus, XSSFCellStyle> styleMap,
                                   XSSFCellStyle linkStyle,
                                   boolean encodeDifferences) {
        boolean isUnexpectedResult = TestRunResultStatus.UNEXPECTED.equals(result.getTestRunResultStatus());
        boolean isFillingDifferences = TestRunResultStatus.SUCCESS.equals(result.getTestRunResultStatus())
            || TestRunResultStatus.ERROR.equals(result.getTestRunResultStatus());
        // Repeats the caller's SUCCESS check against the entry's own status, because an entry from
        // the fetcher can carry a status different from the test run result's.
        if (!showSuccessfulMessages && TestRunResultStatus.SUCCESS.equals(result.getTestRunResultStatus())) {
            return;
        }

        // Only the status cell gets the status colour; the other cells keep the formatting copied
        // from the prototype row.
        XSSFCellStyle style = styleMap.get(result.getTestRunResultStatus());
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        // Any entry that reports itself as not received is labelled NOT_RECEIVED, whatever status
        // it carries.
        if (result.isReceived()) {
            fillCell(currentRow, Column.STATUS.getIndex(), getStringForWritingToCell(result.getTestRunResultStatus().name()), style);
        } else {
            fillCell(currentRow, Column.STATUS.getIndex(), getStringForWritingToCell(TestRunResultStatus.NOT_RECEIVED.name()), style);
        }

        currentRow.getCell(Column.AGENT_SYSTEM_ID.getIndex()).setCellValue(getStringForWritingToCell(testRun.getAgentSystemId()));
        currentRow.getCell(Column.TEST_SYSTEM_ID.getIndex()).setCellValue(getStringForWritingToCell(testRun.getTestSystemId()));
        addLink(helper, currentRow.getCell(Column.AGENT_OBJECT.getIndex()), testRun.getAgentObjectTitle(), contextUrl + "#/int-object/" + testRunAdditionalData.getAgentObjectId() + "/common-information", linkStyle);
        addLink(helper, currentRow.getCell(Column.TEST_OBJECT.getIndex()), testRun.getTestObjectTitle(), contextUrl + "#/int-object/" + testRun.getTestObjectId() + "/common-information", linkStyle);
        addLink(helper, currentRow.getCell(Column.TESTCASE_ID.getIndex()), testRun.getTestCaseId(), contextUrl + "#/test-case/" + testRun.getTestCaseId() + "/information", linkStyle);
        currentRow.getCell(Column.MESSAGE.getIndex()).setCellValue(getStringForWritingToCell(testRun.getMessage()));
        currentRow.getCell(Column.PARTNER.getIndex()).setCellValue(getStringForWritingToCell(testRun.getPartner()));
        // Without an inbound message id, the cell is left as copied from the prototype.
        if (originInboundMessageId != null) {
            addLink(helper, currentRow.getCell(Column.INBOUND_MSG_ID.getIndex()), originInboundMessageId, contextUrl + "#/message/" + originInboundMessageId, linkStyle);
        }
        // The counter is new for each result, so it holds only the count written for this row.
        if (result.isReceived()) {
            receivedCounter.setItem(receivedCounter.getItem() + 1);
            currentRow.getCell(Column.NUMBER_OF_RECEIVED.getIndex()).setCellValue(receivedCounter.getItem());
        }
        currentRow.getCell(Column.MESSAGE_TITLE.getIndex()).setCellValue(getStringForWritingToCell(result.getMessageTitle()));
        // getStage must be non-null for every entry, because its title is read without a check.
        currentRow.getCell(Column.STAGE.getIndex()).setCellValue(getStringForWritingToCell(result.getStage().getTitle()));
        if (result.isReceived()) {
            currentRow.getCell(Column.MESSAGE_TYPE.getIndex()).setCellValue(getStringForWritingToCell(result.getMessageType().name()));
        }
        // Unexpected results have no expected message, so no link is written for them.
        if (!isUnexpectedResult) {
            addLink(
                helper,
                currentRow.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.getIndex()),
                result.getOriginMessageId(),
                contextUrl + "#/message/" + result.getOriginMessageId(),
                linkStyle
            );
        }
        if (result.isReceived()) {
            addLink(
                helper,
                currentRow.getCell(Column.TESTED_OUTBOUND_MSG_ID.getIndex()),
                result.getTestRunResultId(),
                contextUrl + "#/testing-result/" + result.getTestRunResultId(),
                linkStyle
            );
        }

        // A non-blank external id becomes a link to a monitoring page on the agent's URL only on
        // the PRO platform. On other platforms it is written as plain text, and a blank id leaves
        // the cell untouched.
        Platform testSystemPlatform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();
        if (StringUtils.isNotBlank(result.getExternalMessageId()) && Platform.PRO.equals(testSystemPlatform)) {
            addLink(
                helper,
                currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()),
                result.getExternalMessageId(),
                testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect() +
                    "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid=" +
                    result.getExternalMessageId(),
                linkStyle);
        } else if (StringUtils.isNotBlank(result.getExternalMessageId()) && !Platform.PRO.equals(testSystemPlatform)) {
            currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()).setCellValue(getStringForWritingToCell(result.getExternalMessageId()));
        }
        // The cast depends on SUCCESS and ERROR entries being ReceivedReportEntryItem instances,
        // whether they come from the fetcher or the else branch in fillTestCasesBlock.
        if (isFillingDifferences) {
            printDifferences(
                (ReceivedReportEntryItem) result,
                currentRow,
                Column.EXPECTED_DIFFERENCES.getIndex(),
                Column.ACTUAL_DIFFERENCES.getIndex(),
                Column.MSG_PROP_DIF.getIndex(),
                encodeDifferences
            );
        }
    }

    /**
     * Writes a value and applies a style to an existing cell in the row.
     */
    private void fillCell(XSSFRow row, int index, String value, XSSFCellStyle style) {
        row.getCell(index).setCellValue(value);
        row.getCell(index).setCellStyle(style);
    }

    /**
     * Zero-based cell indexes of the result columns in the template's prototype row. Changing the
     * template's column layout requires changing these numbers to match.
     */
    private enum Column {
        STATUS(0),
        AGENT_SYSTEM_ID(1),
        TEST_SYSTEM_ID(2),
        AGENT_OBJECT(3),
        TEST_OBJECT(4),
        TESTCASE_ID(5),
        MESSAGE(6),
        PARTNER(7),
        INBOUND_MSG_ID(8),
        NUMBER_OF_RECEIVED(9),
        MESSAGE_TITLE(10),
        STAGE(11),
        MESSAGE_TYPE(12),
        EXPECTED_OUTBOUND_MSG_ID(13),
        TESTED_OUTBOUND_MSG_ID(14),
        EXTERNAL_TEST_MESSAGE_ID(15),
        EXPECTED_DIFFERENCES(16),
        ACTUAL_DIFFERENCES(17),
        MSG_PROP_DIF(18);

        private int index;

        Column(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
