/*
 * Builds rows of the consolidated diff report. A Key holds the five identifying strings, and the
 * item adds suite titles, test run ids and a message count. getFieldValuesList renders the item as
 * eight column values, optionally quoted for CSV. Equality uses only the key, so items with the
 * same key collapse into one entry in sets and maps whatever their counts.
 */
package com.garravan.irt.common.dto.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of the diff report: a payload difference (diff state with old and new value) seen for a
 * message and partner, with the suites and test runs it was seen in and the count of affected
 * messages. Equality uses only the key.
 */
@Data
@EqualsAndHashCode(of = "key")
@AllArgsConstructor
public class ConsolidatedDiffReportItem {

    /**
     * The only field used in equals and hashCode. The Key has setters, so changing it while the
     * item sits in a hash-based collection makes the item unfindable there.
     */
    private final Key key;
    private Set<String> affectedTestSuiteTitles;
    private Set<String> relatedTestRuns;
    private long affectedMessagesCount;

    /**
     * These getters read through to the key, so the item exposes the key's values without a copy
     * of its own.
     */
    public String getMessage() {
        return key.getMessage();
    }

    public String getPartner() {
        return key.getPartner();
    }

    public String getOldValue() {
        return key.getOldValue();
    }

    /**
     * Row order: message, partner, diff state, old value, new value, affected test suites, affected
     * messages count, related test run ids (the columns of the diff report CSV).
     */
    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.getMessage());
        values.add(key.getPartner());
        // Message, partner and diff state are never quoted, even when wrapping is on.
        values.add(key.getDiffState());
        values.add(wrapValueByDoubleQuotesIfNeeds(key.getOldValue(), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(key.getNewValue(), wrapByDoubleQuotes));
        // Set elements are joined with a comma and a space, so {A, B} becomes A, B, and the result
        // is then quoted as one field.
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(affectedTestSuiteTitles, ", "), wrapByDoubleQuotes));
        // The count is never quoted, since a number holds no quote or separator.
        values.add(String.valueOf(affectedMessagesCount));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(relatedTestRuns, ", "), wrapByDoubleQuotes));
        return values;
    }

    /**
     * A quoted CSV value doubles the quotes inside it, so payload lines holding quotes or ";" stay
     * one field.
     */
    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        // With wrapping on, say "hi" becomes "say ""hi""". With wrapping off, the value is
        // returned unchanged.
        return wrap ? "\"" + StringUtils.replace(value, "\"", "\"\"") + "\"" : value;
    }

    /**
     * Key equality uses all five strings, so the same difference for another partner or diff state
     * makes a separate row.
     */
    @EqualsAndHashCode
    @Getter
    @Setter
    @AllArgsConstructor
    @ToString
    public static class Key {

        private String message;
        private String partner;
        private String diffState;
        private String oldValue;
        private String newValue;
    }
}
