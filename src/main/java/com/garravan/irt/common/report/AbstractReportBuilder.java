package com.garravan.irt.common.report;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.util.encoding.PayloadEncoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * What the Excel report builders share: cell texts within Excel's limits, links to the program's
 * pages and the differences of a compared result.
 */
public abstract class AbstractReportBuilder {

    /**
     * Differences shown per result at most; the rest is summed up in one line.
     */
    private static final int MAX_DIFFERENCES_IN_CELL = 50;

    /**
     * A null value gives an empty cell; longer texts than a cell takes are cut.
     */
    protected String getStringForWritingToCell(String value) {
        if (value == null) {
            return "";
        }
        return StringUtils.abbreviate(value, SpreadsheetVersion.EXCEL2007.getMaxTextLength());
    }

    /**
     * Blue underlined text, as links usually look.
     */
    protected XSSFCellStyle getLinkStyle(XSSFWorkbook workbook) {
        XSSFCellStyle linkStyle = workbook.createCellStyle();
        XSSFFont linkFont = workbook.createFont();
        linkFont.setUnderline(XSSFFont.U_SINGLE);
        linkFont.setColor(IndexedColors.BLUE.getIndex());
        linkStyle.setFont(linkFont);
        return linkStyle;
    }

    /**
     * The cell shows the text and opens the address; a cell without text is left as it is.
     */
    protected void addLink(CreationHelper helper, XSSFCell cell, String text, String address, XSSFCellStyle linkStyle) {
        if (cell == null || StringUtils.isBlank(text)) {
            return;
        }
        cell.setCellValue(getStringForWritingToCell(text));
        Hyperlink hyperlink = helper.createHyperlink(HyperlinkType.URL);
        hyperlink.setAddress(address);
        cell.setHyperlink(hyperlink);
        cell.setCellStyle(linkStyle);
    }

    /**
     * Writes the differing lines of the expected (old) and the actual (new) version and the
     * differences of the message properties into the given columns; with encode, the values are
     * replaced by tokens first, as for confidential data.
     */
    protected void printDifferences(ReceivedReportEntryItem result, XSSFRow row, int expectedDifferencesIndex,
                                    int actualDifferencesIndex, int propertiesDifferencesIndex, boolean encode) {
        DiffReport differences = result.getDifferences();
        List<String> propertiesDifferences = new ArrayList<>();
        CollectionUtils.addAll(propertiesDifferences, result.getDynamicConfigurationDifferences());
        CollectionUtils.addAll(propertiesDifferences, result.getMessagePropertiesDifferences());
        if (encode) {
            PayloadEncoder.encodeDiffReport(differences);
            PayloadEncoder.encodeDynamicConfigurationDifferences(propertiesDifferences);
        }
        if (differences != null) {
            row.getCell(expectedDifferencesIndex).setCellValue(getStringForWritingToCell(joinDifferences(differences.getOldVersionDifferences())));
            row.getCell(actualDifferencesIndex).setCellValue(getStringForWritingToCell(joinDifferences(differences.getNewVersionDifferences())));
        }
        row.getCell(propertiesDifferencesIndex).setCellValue(getStringForWritingToCell(StringUtils.join(propertiesDifferences, "\n")));
    }

    /**
     * One line per difference: its kind and its lines, e.g. "CHANGED: <b>2</b>".
     */
    private String joinDifferences(List<List<DiffLine>> differences) {
        if (CollectionUtils.isEmpty(differences)) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        for (List<DiffLine> difference : differences) {
            if (lines.size() == MAX_DIFFERENCES_IN_CELL) {
                lines.add(String.format("... %d more", differences.size() - MAX_DIFFERENCES_IN_CELL));
                break;
            }
            if (CollectionUtils.isEmpty(difference)) {
                continue;
            }
            StringBuilder line = new StringBuilder(String.valueOf(difference.get(0).getDiffType())).append(": ");
            difference.forEach(diffLine -> line.append(StringUtils.trim(diffLine.getSourceLine())));
            lines.add(line.toString());
        }
        return StringUtils.join(lines, "\n");
    }
}
