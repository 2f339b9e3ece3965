/*
 * Turns one test run and its report entries into an Excel workbook built from a template, and
 * writes it to a stream. Callers start with init, then set contextUrl, template and entryFetcher,
 * and then call build. build opens the template and fills summary cells and a result table on the
 * first sheet, using POI's zero-based row and cell indexes. Each result row is a copy of a
 * prototype row. Lazy results are turned into stored comparison results through entryFetcher while
 * the rows are written, so a missing comparison stops the whole build before anything reaches the
 * output stream.
 */
package com.garravan.irt.common.report;

import com.garravan.irt.common.exception.CompareResultIsNotAvailableYetException;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.core.io.Resource;

/**
 * The Excel report of one test run, written into the template TestRunReportTemplate.xlsx: the run's
 * summary in column B of rows 2 to 14 and a row per result from row 17 on, each a copy of the
 * template's row 17. Compared results are fetched by their comparison result id; a compared result
 * without one means the comparison isn't done yet (CompareResultIsNotAvailableYetException).
 */
@Slf4j
public class ReportBuilder extends AbstractReportBuilder {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every builder; it gives
     * day/month/year with a 24-hour time.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
    /**
     * Zero-based index of the template's prototype result row; results are first written below it
     * and then shifted up onto it.
     */
    private static final int FIRST_RESULT_ROW = 17;
    /**
     * Highest row index a result may take; writing starts at index 18, so at most 5000 results (18
     * to 5017) reach the sheet.
     */
    private static final int MAX_RESULT_ROW = 5017;

    private final TestRun testRun;
    private final List<ReportEntry> reportEntries;
    /**
     * Put in front of every "#/message/" and "#/testing-result/" link fragment.
     */
    private String contextUrl;
    /**
     * Must be set before build, which reads it straight away.
     */
    private Resource template;
    /**
     * Only called for lazy items that carry a comparison result id, so it may stay unset when
     * there are none.
     */
    private Function<Object, ReceivedReportEntryItem> entryFetcher;

    private ReportBuilder(TestRun testRun, List<ReportEntry> reportEntries) {
        this.testRun = testRun;
        this.reportEntries = reportEntries;
    }

    public static ReportBuilder init(TestRun testRun, List<ReportEntry> reportEntries) {
        return new ReportBuilder(testRun, reportEntries);
    }

    public ReportBuilder contextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
        return this;
    }

    public ReportBuilder template(Resource template) {
        this.template = template;
        return this;
    }

    /**
     * Gives the stored comparison result (a ReceivedReportEntryItem) of a comparison result id.
     */
    public ReportBuilder entryFetcher(Function<Object, ReceivedReportEntryItem> entryFetcher) {
        this.entryFetcher = entryFetcher;
        return this;
    }

    /**
     * The template stream and workbook are closed by try-with-resources, but the caller's output
     * stream is left open; any exception from filling, such as a missing comparison, comes before
     * write, so nothing is written.
     */
    public void build(OutputStream outputStream) throws Exception {
        try (InputStream inputStream = template.getInputStream(); XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            fillSummary(sheet);
            // One link style from the workbook is shared by every hyperlink cell in the result
            // rows.
            fillResults(sheet, getLinkStyle(workbook));
            workbook.write(outputStream);
        }
    }

    private void fillSummary(XSSFSheet sheet) {
        // The title goes into the top-left cell of the sheet.
        sheet.getRow(0).getCell(0).setCellValue(getStringForWritingToCell(String.format(
            "REPORT ON TEST RUN %s", testRun.getEntityTitle()
        )));
        // The order of these 13 values is the order of the summary rows, indexes 2 to 14 in column
        // 1; titles fall back to ids when they are missing.
        Object[] values = {
            testRun.getTestCaseTitle() != null ? testRun.getTestCaseTitle() : testRun.getTestCaseId(),
            testRun.getTestObjectTitle() != null ? testRun.getTestObjectTitle() : testRun.getTestObjectId(),
            testRun.getTestSystemId(),
            testRun.getRunDate() != null ? DATE_FORMAT.format(testRun.getRunDate()) : null,
            testRun.getRunBy(),
            testRun.getStatus() != null ? testRun.getStatus().name() : null,
            testRun.getDuration(),
            testRun.getTotalTestedMessagesCount(),
            testRun.getSuccessfulMessagesCount(),
            testRun.getFailedMessagesCount(),
            testRun.getNotReceivedMessagesCount(),
            testRun.getUnexpectedMessagesCount(),
            testRun.getNotComparedMessagesCount()
        };
        for (int i = 0; i < values.length; i++) {
            // Integer values are written as numeric cells; everything else, including formatted
            // dates and status names, is written as text.
            if (values[i] instanceof Integer number) {
                sheet.getRow(2 + i).getCell(1).setCellValue(number);
            } else {
                sheet.getRow(2 + i).getCell(1).setCellValue(getStringForWritingToCell(values[i] != null ? values[i].toString() : null));
            }
        }
    }

    private void fillResults(XSSFSheet sheet, XSSFCellStyle linkStyle) {
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        // Rows are written from one below the prototype so that every copyRows call copies the
        // untouched prototype.
        int rowNumber = FIRST_RESULT_ROW + 1;
        for (ReportEntry reportEntry : reportEntries) {
            for (ReportEntryItem item : reportEntry.getResults()) {
                // The break leaves only the inner loop, so each later entry meets this check
                // again, logs the warning once more and adds no rows.
                if (rowNumber > MAX_RESULT_ROW) {
                    log.warn("Test run report generation was terminated because max rows limit {} is reached.", MAX_RESULT_ROW);
                    break;
                }
                // Lazy items are resolved here, one fetch per row, and fetch may throw.
                ReportEntryItem result = item instanceof LazyReceivedReportEntryItem lazyItem ? fetch(lazyItem) : item;
                sheet.copyRows(FIRST_RESULT_ROW, FIRST_RESULT_ROW, rowNumber, new CellCopyPolicy());
                // The entry's inbound message id is shared by all of its result rows.
                fillResult(helper, sheet.getRow(rowNumber), reportEntry.getOriginInboundMessageId(), result, linkStyle);
                rowNumber++;
            }
        }
        // the prototype row gives way to the results
        if (rowNumber > FIRST_RESULT_ROW + 1) {
            sheet.removeRow(sheet.getRow(FIRST_RESULT_ROW));
            // Example: three results written at 18, 19 and 20 leave rowNumber 21; the prototype at
            // 17 is removed and rows 18 to 20 move up to 17 to 19. With no results, the prototype
            // row stays in the sheet.
            sheet.shiftRows(FIRST_RESULT_ROW + 1, rowNumber - 1, -1);
        }
    }

    private ReceivedReportEntryItem fetch(LazyReceivedReportEntryItem lazyItem) {
        // A lazy item without a comparison result id is treated the same as a fetch that returns
        // null.
        ReceivedReportEntryItem result = lazyItem.getCompareResultId() != null ? entryFetcher.apply(lazyItem.getCompareResultId()) : null;
        if (result == null) {
            throw new CompareResultIsNotAvailableYetException(String.format(
                "Comparison result %s of test run %s is not available yet", lazyItem.getCompareResultId(), testRun.getId()
            ));
        }
        // The fetched result is changed in place: it takes the lazy item's stage only when it has
        // none of its own.
        if (result.getStage() == null) {
            result.setStage(lazyItem.getStage());
        }
        return result;
    }

    private void fillResult(CreationHelper helper, XSSFRow row, String inboundMessageId, ReportEntryItem result, XSSFCellStyle linkStyle) {
        // A result that was not received always shows NOT_RECEIVED, whatever status it carries.
        TestRunResultStatus status = result.isReceived() ? result.getTestRunResultStatus() : TestRunResultStatus.NOT_RECEIVED;
        row.getCell(Column.STATUS.ordinal()).setCellValue(status != null ? status.name() : "");
        if (inboundMessageId != null) {
            // Links are built as contextUrl plus a client-side fragment route holding the id.
            addLink(helper, row.getCell(Column.INBOUND_MSG_ID.ordinal()), inboundMessageId, contextUrl + "#/message/" + inboundMessageId, linkStyle);
        }
        row.getCell(Column.MESSAGE_TITLE.ordinal()).setCellValue(getStringForWritingToCell(result.getMessageTitle()));
        row.getCell(Column.STAGE.ordinal()).setCellValue(result.getStage() != null ? result.getStage().getTitle() : "");
        row.getCell(Column.MESSAGE_TYPE.ordinal()).setCellValue(result.getMessageType() != null ? result.getMessageType().name() : "");
        // Every status except UNEXPECTED, NOT_RECEIVED included, gets the expected outbound
        // message link.
        if (!TestRunResultStatus.UNEXPECTED.equals(status)) {
            addLink(helper, row.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.ordinal()), result.getOriginMessageId(), contextUrl + "#/message/" + result.getOriginMessageId(), linkStyle);
        }
        // Only received results have a test run result to link to.
        if (result.isReceived()) {
            addLink(helper, row.getCell(Column.TESTED_OUTBOUND_MSG_ID.ordinal()), result.getTestRunResultId(), contextUrl + "#/testing-result/" + result.getTestRunResultId(), linkStyle);
        }
        if (StringUtils.isNotBlank(result.getExternalMessageId())) {
            // On the PRO platform the external id becomes a link to a monitoring page on the
            // agent's URL; on other platforms it is plain text.
            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
                addLink(helper, row.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.ordinal()), result.getExternalMessageId(),
                    testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect()
                        + "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid="
                        + result.getExternalMessageId(), linkStyle);
            } else {
                row.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.ordinal()).setCellValue(getStringForWritingToCell(result.getExternalMessageId()));
            }
        }
        // Differences are printed only for received items whose comparison ended as SUCCESS or
        // ERROR.
        if (result instanceof ReceivedReportEntryItem receivedItem
            && (TestRunResultStatus.SUCCESS.equals(status) || TestRunResultStatus.ERROR.equals(status))) {
            printDifferences(receivedItem, row, Column.EXPECTED_DIFFERENCES.ordinal(), Column.ACTUAL_DIFFERENCES.ordinal(),
                Column.MSG_PROP_DIF.ordinal(), testRun.isHasConfidentialData());
        }
    }

    /**
     * The columns of a result row, A to K, in this order.
     */
    private enum Column {
        /**
         * Each constant's ordinal is used as the cell index, so reordering or inserting constants
         * moves the cells fillResult writes.
         */
        STATUS,
        INBOUND_MSG_ID,
        MESSAGE_TITLE,
        STAGE,
        MESSAGE_TYPE,
        EXPECTED_OUTBOUND_MSG_ID,
        TESTED_OUTBOUND_MSG_ID,
        EXTERNAL_TEST_MESSAGE_ID,
        EXPECTED_DIFFERENCES,
        ACTUAL_DIFFERENCES,
        MSG_PROP_DIF
    }
}
