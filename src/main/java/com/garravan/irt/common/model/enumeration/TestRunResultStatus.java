/*
 * Statuses a test run result can take, plus a case-insensitive lookup returning each constant
 * whose name contains a fragment.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum TestRunResultStatus {
    NOT_RECEIVED,
    RECEIVED,
    UNEXPECTED,
    NOT_COMPARED,
    SUCCESS,
    ERROR;

    public static List<TestRunResultStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Blank input returns null instead of an empty list.
            return null;
        }

        List<TestRunResultStatus> enumElements = new ArrayList<>();
        for (TestRunResultStatus resultStatus : values()) {
            // Example: "compared" matches only NOT_COMPARED, while "rec" matches NOT_RECEIVED and
            // RECEIVED.
            if (StringUtils.containsIgnoreCase(resultStatus.name(), partOfName)) {
                enumElements.add(resultStatus);
            }
        }

        return enumElements;
    }
}
