/*
 * Converts between report item objects and semicolon-separated CSV text. write and appendRow
 * produce the same layout that readRows parses, and the three getters turn the rows readRows gives
 * back into items by fixed column position. The merge methods then fold the items of several runs
 * into one item per key, keeping the first-seen order.
 */
package com.garravan.irt.common.util;

import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Writes CSV files and reads back the three CSV files of a test run report ("sep=;" line, header line, then one row per
 * item, ";"-separated, values optionally in double quotes with "" for a quote) and merges the items
 * of several test runs.
 */
public final class CsvUtils {

    private static final char SEPARATOR = ';';
    private static final String LIST_SEPARATOR = ", ";
    /**
     * A 12-hour time with AM/PM and no seconds, used both for writing and for parsing, so a date
     * read back is exact only to the minute.
     */
    private static final FastDateFormat REPORT_DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");

    private CsvUtils() {
    }

    public static List<ConsolidatedTestRunMetaDataReportItem> getConsolidatedTestRunMetaDataReportItemsFromFile(String file) throws ParseException {
        List<ConsolidatedTestRunMetaDataReportItem> items = new ArrayList<>();
        for (List<String> row : readRows(file)) {
            // The columns are fixed by position; a row with fewer than 16 values throws
            // IndexOutOfBoundsException.
            ConsolidatedTestRunMetaDataReportItem item = new ConsolidatedTestRunMetaDataReportItem(row.get(0));
            item.setReportDate(REPORT_DATE_FORMAT.parse(row.get(1)));
            item.setRunBy(row.get(2));
            item.setTestCaseType(TestCaseType.valueOf(row.get(3)));
            // Duration may be empty (null from readRows) or the text "null"; both give a null
            // duration.
            item.setDuration(row.get(4) == null || "null".equals(row.get(4)) ? null : Integer.valueOf(row.get(4)));
            item.setItemIgnoreList(toList(row.get(5)));
            item.setMessagePropertiesIgnoreExpressions(toList(row.get(6)));
            item.setMessage(row.get(7));
            item.setPartner(row.get(8));
            // valueOf throws IllegalArgumentException for an unknown name, and parseInt throws
            // NumberFormatException for an empty, null value.
            item.setStatus(TestRunStatus.valueOf(row.get(9)));
            item.setTotalTestedMessagesCount(Integer.parseInt(row.get(10)));
            item.setSuccessfulMessagesCount(Integer.parseInt(row.get(11)));
            item.setFailedMessagesCount(Integer.parseInt(row.get(12)));
            item.setNotReceivedMessagesCount(Integer.parseInt(row.get(13)));
            item.setUnexpectedMessagesCount(Integer.parseInt(row.get(14)));
            item.setNotComparedMessagesCount(Integer.parseInt(row.get(15)));
            items.add(item);
        }
        return items;
    }

    public static List<ConsolidatedDiffReportItem> getConsolidatedDiffReportItemsFromFile(String file) {
        List<ConsolidatedDiffReportItem> items = new ArrayList<>();
        for (List<String> row : readRows(file)) {
            // Null key parts 3 and 4 become empty strings, so a missing value and an empty value
            // give equal keys when merging.
            ConsolidatedDiffReportItem.Key key = new ConsolidatedDiffReportItem.Key(
                row.get(0), row.get(1), row.get(2), StringUtils.defaultString(row.get(3)), StringUtils.defaultString(row.get(4))
            );
            items.add(new ConsolidatedDiffReportItem(
                key,
                new HashSet<>(toList(row.get(5))),
                new HashSet<>(toList(row.get(7))),
                Long.parseLong(row.get(6))
            ));
        }
        return items;
    }

    public static List<ConsolidatedProcessedMessagesReportItem> getConsolidatedProcessedMessagesReportItemsFromFile(String file) {
        List<ConsolidatedProcessedMessagesReportItem> items = new ArrayList<>();
        for (List<String> row : readRows(file)) {
            // The key is the message and the partner, followed by six counts in the order the
            // merge adds them.
            items.add(new ConsolidatedProcessedMessagesReportItem(
                new ConsolidatedProcessedMessagesReportItem.Key(row.get(0), row.get(1)),
                Integer.parseInt(row.get(2)),
                Integer.parseInt(row.get(3)),
                Integer.parseInt(row.get(4)),
                Integer.parseInt(row.get(5)),
                Integer.parseInt(row.get(6)),
                Integer.parseInt(row.get(7))
            ));
        }
        return items;
    }

    /**
     * Items with the same key become one: suites and test runs are united, message counts added.
     * The first item of each key is kept and changed.
     */
    public static List<ConsolidatedDiffReportItem> mergeDiffReportItems(List<ConsolidatedDiffReportItem> items) {
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> merged = new LinkedHashMap<>();
        for (ConsolidatedDiffReportItem item : items) {
            // putIfAbsent returns the item already stored under the key, so a duplicate is folded
            // into that first item, e.g. counts 2 and 3 become 5 on it.
            ConsolidatedDiffReportItem mergedItem = merged.putIfAbsent(item.getKey(), item);
            if (mergedItem != null) {
                mergedItem.getAffectedTestSuiteTitles().addAll(item.getAffectedTestSuiteTitles());
                mergedItem.getRelatedTestRuns().addAll(item.getRelatedTestRuns());
                mergedItem.setAffectedMessagesCount(mergedItem.getAffectedMessagesCount() + item.getAffectedMessagesCount());
            }
        }
        // LinkedHashMap keeps the keys in first-seen order.
        return new ArrayList<>(merged.values());
    }

    /**
     * Items with the same message and partner become one with all counts added.
     */
    public static List<ConsolidatedProcessedMessagesReportItem> mergeProcessedMessagesReportItems(List<ConsolidatedProcessedMessagesReportItem> items) {
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> merged = new LinkedHashMap<>();
        for (ConsolidatedProcessedMessagesReportItem item : items) {
            ConsolidatedProcessedMessagesReportItem mergedItem = merged.putIfAbsent(item.getKey(), item);
            if (mergedItem != null) {
                mergedItem.setCountOfProcessedInboundMessages(mergedItem.getCountOfProcessedInboundMessages() + item.getCountOfProcessedInboundMessages());
                mergedItem.setCountOfResultsWhichComparedWithSuccessStatus(mergedItem.getCountOfResultsWhichComparedWithSuccessStatus() + item.getCountOfResultsWhichComparedWithSuccessStatus());
                mergedItem.setCountOfResultsWhichComparedWithErrorStatus(mergedItem.getCountOfResultsWhichComparedWithErrorStatus() + item.getCountOfResultsWhichComparedWithErrorStatus());
                mergedItem.setCountOfResultsWithUnexpectedStatus(mergedItem.getCountOfResultsWithUnexpectedStatus() + item.getCountOfResultsWithUnexpectedStatus());
                mergedItem.setCountOfResultsWithNotComparedStatus(mergedItem.getCountOfResultsWithNotComparedStatus() + item.getCountOfResultsWithNotComparedStatus());
                mergedItem.setCountOfResultsWithNotReceivedStatus(mergedItem.getCountOfResultsWithNotReceivedStatus() + item.getCountOfResultsWithNotReceivedStatus());
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * A CSV file in the form that readRows reads: the "sep=;" line, the header, then one line per
     * row. Dates are written as in the reports, collections joined by ", ", null as empty; a value
     * holding the separator, a quote or a line break is quoted.
     */
    public static byte[] write(List<String> header, List<List<Object>> rows) {
        // The "sep=;" line sets the separator for spreadsheet programs, and readRows skips it
        // together with the header.
        StringBuilder csv = new StringBuilder("sep=;\n");
        appendRow(csv, header);
        rows.forEach(row -> appendRow(csv, row));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendRow(StringBuilder csv, List<?> row) {
        // Rows end with "\n" only, never "\r\n".
        csv.append(row.stream().map(CsvUtils::toCsvValue).collect(Collectors.joining(String.valueOf(SEPARATOR)))).append('\n');
    }

    private static String toCsvValue(Object value) {
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof Date date) {
            text = REPORT_DATE_FORMAT.format(date);
        } else if (value instanceof Collection<?> values) {
            text = StringUtils.join(values, LIST_SEPARATOR);
        } else {
            text = value.toString();
        }
        // Only values that need quotes get them, with quotes doubled: 5"x becomes "5""x", and a;b
        // becomes "a;b".
        return StringUtils.containsAny(text, SEPARATOR, '"', '\n', '\r') ? '"' + text.replace("\"", "\"\"") + '"' : text;
    }

    /**
     * A list written joined by ", "; empty or "null" gives an empty list.
     */
    private static List<String> toList(String value) {
        if (StringUtils.isEmpty(value) || "null".equals(value)) {
            return new ArrayList<>();
        }
        // The split is on the whole ", " separator, so a single element that itself holds ", "
        // comes back as two.
        return new ArrayList<>(Arrays.asList(StringUtils.splitByWholeSeparator(value, LIST_SEPARATOR)));
    }

    /**
     * Data rows, skipping the "sep=;" line and the header. Empty values become null. Inside quotes a
     * doubled quote is one quote, and a quote not followed by the separator or a line end is kept.
     */
    static List<List<String>> readRows(String file) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        // True inside a quoted value, where separators and line breaks are plain characters.
        boolean quoted = false;
        // Tells a blank line, which is skipped, from a line that holds only separators or an empty
        // quoted value, which becomes a row of nulls.
        boolean rowHasContent = false;
        int length = file.length();
        for (int i = 0; i < length; i++) {
            char c = file.charAt(i);
            if (quoted) {
                if (c != '"') {
                    value.append(c);
                } else if (i + 1 < length && file.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (i + 1 >= length || file.charAt(i + 1) == SEPARATOR || file.charAt(i + 1) == '\n' || file.charAt(i + 1) == '\r') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"' && value.length() == 0) {
                quoted = true;
                rowHasContent = true;
            } else if (c == SEPARATOR) {
                // An empty value, quoted or not, becomes null.
                row.add(StringUtils.defaultIfEmpty(value.toString(), null));
                value.setLength(0);
                rowHasContent = true;
            } else if (c == '\n') {
                if (rowHasContent || value.length() > 0) {
                    row.add(StringUtils.defaultIfEmpty(value.toString(), null));
                    rows.add(row);
                }
                row = new ArrayList<>();
                value.setLength(0);
                rowHasContent = false;
            } else if (c != '\r') {
                value.append(c);
                rowHasContent = true;
            }
        }
        // The last row is kept even when the text does not end with a line break.
        if (rowHasContent || value.length() > 0) {
            row.add(StringUtils.defaultIfEmpty(value.toString(), null));
            rows.add(row);
        }
        // The first two rows, the "sep=;" line (read as ["sep=", null]) and the header, are
        // dropped; a file with two rows or fewer gives an empty list.
        return rows.size() <= 2 ? new ArrayList<>() : new ArrayList<>(rows.subList(2, rows.size()));
    }
}
