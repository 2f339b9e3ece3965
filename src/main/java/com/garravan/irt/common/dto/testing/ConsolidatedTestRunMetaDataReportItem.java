/*
 * Holds the metadata of one test run as a single row of a consolidated report, identified by a
 * string key. buildKey joins several parts into that key, and equality and hashing use only the
 * key. getFieldValuesList formats the fields in a fixed column order. Only the two joined ignore
 * lists can be wrapped in double quotes.
 */
package com.garravan.irt.common.dto.testing;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Slf4j
@EqualsAndHashCode(of = "key")
@Data
@AllArgsConstructor
public class ConsolidatedTestRunMetaDataReportItem {

    private final String key;

    private Date reportDate;
    private String runBy;
    private TestCaseType testCaseType;
    private Integer duration;
    private List<String> itemIgnoreList;
    private List<String> messagePropertiesIgnoreExpressions;
    private String message;
    private String partner;
    private TestRunStatus status;
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;

    /**
     * Sets only the key; the reference fields stay null and the counts stay zero until the setters
     * are called.
     */
    public ConsolidatedTestRunMetaDataReportItem(String key) {
        this.key = key;
    }

    public static String buildKey(String... sources) {
        // Joins the parts with "|", for example buildKey("ORDERS", "ACME") gives "ORDERS|ACME";
        // StringUtils treats null parts as empty, so buildKey("a", null, "b") gives "a||b".
        return StringUtils.join(Arrays.asList(sources), "|");
    }

    public List<String> getFieldValuesList(FastDateFormat dateFormat, boolean wrapByDoubleQuotes) {
        // testCaseType and status must be non-null here, because name() is called on both; a null
        // duration becomes the text "null".
        List<String> values = new ArrayList<>();
        values.add(key);
        values.add(dateFormat.format(reportDate));
        values.add(runBy);
        values.add(testCaseType.name());
        values.add(String.valueOf(duration));
        // StringUtils.join returns null for a null list, so with wrapping the value becomes
        // "\"null\""; these two values are the only ones joined with commas, and the only ones
        // that can be quoted.
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreList, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(messagePropertiesIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(message);
        values.add(partner);
        values.add(status.name());
        values.add(String.valueOf(totalTestedMessagesCount));
        values.add(String.valueOf(successfulMessagesCount));
        values.add(String.valueOf(failedMessagesCount));
        values.add(String.valueOf(notReceivedMessagesCount));
        values.add(String.valueOf(unexpectedMessagesCount));
        values.add(String.valueOf(notComparedMessagesCount));
        return values;
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        // Adds quotes only around the value and does not escape any quotes inside it.
        return wrap ? "\"" + value + "\"" : value;
    }
}
