/*
 * Test run statuses with a lookup that gathers, in declaration order, each constant whose name
 * contains a fragment regardless of case.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum TestRunStatus {
    UNFINISHED,
    SUCCESS,
    ERROR,
    NOT_COMPARED,
    FAILED,
    TIMEOUT_ELAPSED;

    public static List<TestRunStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Blank input gives null; a fragment with no match gives an empty list.
            return null;
        }

        List<TestRunStatus> enumElements = new ArrayList<>();
        for (TestRunStatus resultStatus : values()) {
            // Example: "ed" matches UNFINISHED, NOT_COMPARED, FAILED and TIMEOUT_ELAPSED.
            if (StringUtils.containsIgnoreCase(resultStatus.name(), partOfName)) {
                enumElements.add(resultStatus);
            }
        }

        return enumElements;
    }
}
