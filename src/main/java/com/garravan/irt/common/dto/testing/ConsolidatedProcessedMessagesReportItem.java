/*
 * Holds the running totals for one message and partner pair in a report of processed messages.
 * Equality and hashing use only the key, so two items with the same message and partner are
 * interchangeable, for example as entries of a set. incByStatus adds one to the counter that
 * matches a comparison status. getFieldValuesList turns the item into one row of text values.
 */
package com.garravan.irt.common.dto.testing;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@EqualsAndHashCode(of = "key")
@AllArgsConstructor
public class ConsolidatedProcessedMessagesReportItem {

    private final Key key;
    /**
     * incByStatus never changes this count, so it can only be set through the generated setter or
     * the constructor.
     */
    private int countOfProcessedInboundMessages;
    private int countOfResultsWhichComparedWithSuccessStatus;
    private int countOfResultsWhichComparedWithErrorStatus;
    private int countOfResultsWithUnexpectedStatus;
    private int countOfResultsWithNotComparedStatus;
    private int countOfResultsWithNotReceivedStatus;

    @SuppressWarnings("unused")
    public String getMessage() {
        return key.getMessage();
    }

    @SuppressWarnings("unused")
    public String getPartner() {
        return key.getPartner();
    }

    @SuppressWarnings("unused")
    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.message);
        values.add(key.partner);
        values.add(String.valueOf(countOfProcessedInboundMessages));
        values.add(String.valueOf(countOfResultsWhichComparedWithSuccessStatus));
        values.add(String.valueOf(countOfResultsWhichComparedWithErrorStatus));
        values.add(String.valueOf(countOfResultsWithUnexpectedStatus));
        values.add(String.valueOf(countOfResultsWithNotComparedStatus));
        values.add(String.valueOf(countOfResultsWithNotReceivedStatus));
        return values;
    }

    @SuppressWarnings("unused")
    public void incByStatus(TestRunResultStatus resultStatus) {
        // Switching on a null status throws NullPointerException, and any status not listed here
        // leaves every counter unchanged.
        switch (resultStatus) {
            case SUCCESS -> countOfResultsWhichComparedWithSuccessStatus++;
            case ERROR -> countOfResultsWhichComparedWithErrorStatus++;
            case UNEXPECTED -> countOfResultsWithUnexpectedStatus++;
            case NOT_COMPARED -> countOfResultsWithNotComparedStatus++;
            case NOT_RECEIVED -> countOfResultsWithNotReceivedStatus++;
        }
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\"" : value;
    }

    @SuppressWarnings("unused")
    @EqualsAndHashCode
    @Getter
    @Setter
    @AllArgsConstructor
    @ToString
    public static class Key {

        private String message;
        private String partner;
    }
}
