/*
 * Builds an XLSX workbook in memory with one sheet that has a header row and one row per report
 * item. Header cells and column widths are written when the object is constructed. Each
 * createOverviewRow call writes the row at rowCounter and then advances it, and writeReport
 * serializes and closes the workbook, so it comes last. Values longer than MAX_ALLOWED_CELL_SIZE
 * are shortened, and their column names are recorded in ABBREVIATED_COLUMNS. A row with multi-line
 * cells gets text wrapping and a taller height.
 */
package com.garravan.irt.service.report.cpitenant;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Data
@AllArgsConstructor
@Slf4j
public class CpiTenantReportExcelWriter {

    /**
     * Joins list values into one cell and is also the separator used to count a cell's lines when
     * sizing the row.
     */
    public static final String BREAK_LINE = "\r\n";
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * A longer value is cut to exactly this many characters by abbreviate, ending in "...".
     */
    private static final int MAX_ALLOWED_CELL_SIZE = 32765;
    /**
     * Zero-based index of the next sheet row to write; it starts at 1 because row 0 holds the
     * header.
     */
    private int rowCounter;
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;
    /**
     * A single style object shared by every multi-line row; it is created once rather than once
     * per row.
     */
    private XSSFCellStyle cellStyle;

    /**
     * The header must exist before any data row, which is why rowCounter starts after it.
     */
    public CpiTenantReportExcelWriter() {
        this.workbook = new XSSFWorkbook();
        this.sheet = workbook.createSheet("Cloud Integration Tenant report");
        createHeader(sheet, CpiTenantReportColumn.getCpiTenantReportColumns());
        this.cellStyle = workbook.createCellStyle();
        this.rowCounter = 1;
    }

    /**
     * Closes the workbook in the finally block, so the writer cannot take more rows or write again
     * afterwards. An IOException is only logged, and whatever bytes reached the stream are
     * returned, possibly none.
     */
    public byte[] writeReport() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            workbook.write(bos);
        } catch (IOException e) {
            log.error("Error when generating Cloud Integration Tenant report: ", e);
        } finally {
            try {
                bos.close();
                workbook.close();
            } catch (IOException e) {
                log.error("Error when generating Cloud Integration Tenant report: ", e);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Widths are given in 1/256ths of a character, so a width of 30 becomes 7680.
     */
    private void createHeader(XSSFSheet sheet, CpiTenantReportColumn[] columns) {
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < columns.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(columns[i].getColumnName());
            sheet.setColumnWidth(i, 256 * columns[i].getColumnWidth());
        }
    }

    /**
     * Gathers each column's text into a map, then writes the cells in enum order. If anything
     * fails, the same row is written again with only package, technical name, type and an error
     * message. The finally block advances rowCounter even if that fallback throws, so each call
     * uses exactly one row.
     */
    public void createOverviewRow(CpiTenantReportItem cpiTenantReportItem) {
        XSSFRow newRow = getSheet().createRow(rowCounter);
        try {
            Map<CpiTenantReportColumn, String> rowData = new HashMap<>();
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.PACKAGE, cpiTenantReportItem.getPackageName());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.TECHNICAL_NAME, cpiTenantReportItem.getTechnicalName());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.DISPLAYED_NAME, cpiTenantReportItem.getDisplayedName());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.OBJECT_TYPE, cpiTenantReportItem.getObjectType());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.DESCRIPTION, cpiTenantReportItem.getDescription());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.CHANGED_BY, cpiTenantReportItem.getChangedBy());
            // A null date gives an empty cell; otherwise it is shown as year-month-day
            // hours:minutes:seconds.
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.CHANGED_AT, cpiTenantReportItem.getChangedAt() != null ? dateFormat.format(cpiTenantReportItem.getChangedAt()) : "");
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.LAST_TICKET, cpiTenantReportItem.getLastTicket());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.RUNTIME_STATUS, cpiTenantReportItem.getRuntimeStatus());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.AGENT_TEST_CASES_COUNT, cpiTenantReportItem.getAgentTestCasesCount() != null ? cpiTenantReportItem.getAgentTestCasesCount().toString() : "");
            // joinList returns null for a null list, and createNewRow turns that null into an
            // empty cell.
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.SENDER_ENDPOINTS, joinList(cpiTenantReportItem.getSenderEndpoints()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.RECEIVER_ENDPOINTS, joinList(cpiTenantReportItem.getReceiverEndpoints()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.PARENT_DEPENDENCY, joinList(cpiTenantReportItem.getParentDependency()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.CHILDREN_DEPENDENCY, joinList(cpiTenantReportItem.getChildrenDependency()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.PARENT_ENDPOINTS, joinList(cpiTenantReportItem.getParentEndpoints()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.CHILD_ENDPOINTS, joinList(cpiTenantReportItem.getChildEndpoints()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.LOCAL_RESOURCES, joinList(cpiTenantReportItem.getLocalResources()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.EXTERNALIZED_PARAMETERS, joinList(cpiTenantReportItem.getIflowConfigurationParameters()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.PARTNER_DIRECTORY_OBJECTS, joinList(cpiTenantReportItem.getPartnerDirectoryObjects()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.SECURITY_CONTENT_OBJECTS, joinList(cpiTenantReportItem.getSecurityObjects()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.TAGS, joinList(cpiTenantReportItem.getTags()));
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.REPORT_GENERATION_ERROR, cpiTenantReportItem.getReportGenerationError());

            createNewRow(rowData, newRow, CpiTenantReportColumn.getCpiTenantReportColumns());
        } catch (Exception ex) {
            // rowCounter + 1 is the one-based row number shown in the spreadsheet, so internal row
            // 1, just under the header, is reported as row 2.
            String errorMessage = "Error occurred during adding row %d to the Cloud Integration Tenant report: %s".formatted(
                rowCounter + 1,
                ex.getMessage()
            );
            log.warn(errorMessage, ex);
            // A fresh map drops every value from the failed attempt, including any
            // ABBREVIATED_COLUMNS entry; the remaining columns are written empty.
            Map<CpiTenantReportColumn, String> rowData = new HashMap<>();
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.PACKAGE, cpiTenantReportItem.getPackageName());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.TECHNICAL_NAME, cpiTenantReportItem.getTechnicalName());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.OBJECT_TYPE, cpiTenantReportItem.getObjectType());
            addColumnValue(rowData, rowCounter, CpiTenantReportColumn.REPORT_GENERATION_ERROR, errorMessage);
            createNewRow(rowData, newRow, CpiTenantReportColumn.getCpiTenantReportColumns());
        } finally {
            rowCounter++;
        }
    }

    /**
     * A null value is stored as is. A value longer than the limit is shortened, and its column
     * name is appended to the ABBREVIATED_COLUMNS entry in the same map.
     */
    private void addColumnValue(Map<CpiTenantReportColumn, String> row, int rowNumber, CpiTenantReportColumn column, String value) {
        if (value != null && value.length() > MAX_ALLOWED_CELL_SIZE) {
            String warningMessage = "%s column value on row %d exceeds cell size %d and will be abbreviated".formatted(
                column.getColumnName(),
                rowNumber + 1,
                MAX_ALLOWED_CELL_SIZE
            );
            log.warn(warningMessage);
            value = abbreviate(value);
            logAbbreviatedColumn(row, column);
        }
        row.put(column, value);
    }

    /**
     * For example, ["a", "b"] becomes "a\r\nb", and an empty list becomes "".
     */
    private String joinList(List<String> strings) {
        return StringUtils.join(strings, BREAK_LINE);
    }

    /**
     * Creates a cell for every column, using an empty string where the map has no value, and
     * tracks the largest line count. For example, "a\r\nb\r\nc" splits into 3 parts, and an empty
     * string still counts as 1 line.
     */
    private void createNewRow(Map<CpiTenantReportColumn, String> rowData,
                              XSSFRow newRow,
                              CpiTenantReportColumn[] columns) {
        int maxLines = 1;
        for (int j = 0; j < columns.length; j++) {
            CpiTenantReportColumn column = columns[j];
            String cellValue = Strings.nullToEmpty(rowData.get(column));

            XSSFCell newCell = newRow.createCell(j);
            newCell.setCellValue(cellValue);

            int lines = cellValue.split(BREAK_LINE).length;
            if (lines > maxLines) {
                maxLines = lines;
            }
        }

        // Single-line rows keep the default style and height.
        if (maxLines > 1) {
            increaseRowSizeWhenMultilineCells(newRow, columns, maxLines);
        }
    }

    /**
     * Builds a newline-separated list of column names, starting a new list when the entry is
     * absent or blank.
     */
    private void logAbbreviatedColumn(Map<CpiTenantReportColumn, String> row, CpiTenantReportColumn column) {
        String abbreviatedColumnsValue = row.get(CpiTenantReportColumn.ABBREVIATED_COLUMNS);
        if (StringUtils.isBlank(abbreviatedColumnsValue)) {
            abbreviatedColumnsValue = column.getColumnName();
        } else {
            abbreviatedColumnsValue = abbreviatedColumnsValue + "\n" + column.getColumnName();
        }
        row.put(CpiTenantReportColumn.ABBREVIATED_COLUMNS, abbreviatedColumnsValue);
    }

    /**
     * Turns on wrapping in the shared style and applies it to every cell in the row, then scales
     * the height by the line count. For example, a 15-point default height with 3 lines gives 45
     * points.
     */
    private void increaseRowSizeWhenMultilineCells(XSSFRow newRow, CpiTenantReportColumn[] columns, int maxCellLines) {
        cellStyle.setWrapText(true);

        for (int j = 0; j < columns.length; j++) {
            newRow.getCell(j).setCellStyle(cellStyle);
        }

        float defaultRowHeightInPoints = sheet.getDefaultRowHeightInPoints();
        newRow.setHeightInPoints((defaultRowHeightInPoints * maxCellLines));
    }

    /**
     * Keeps the first 32762 characters and appends "..." to reach the 32765-character limit.
     */
    private String abbreviate(String value) {
        return StringUtils.abbreviate(value, MAX_ALLOWED_CELL_SIZE);
    }
}
