/*
 * Test case kinds, baseline or regression, plus a lookup from partial text.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum TestCaseType {
    BASELINE,
    REGRESSION;

    /**
     * Blank input returns null; a partial, case-insensitive name matches every type containing it.
     */
    public static List<TestCaseType> convertFromPartOfTestCaseType(String partOfTestCaseType) {
        // Blank input returns null rather than an empty list. Text that matches nothing, such as
        // "x", gives an empty list, while "e" matches both types.
        if (StringUtils.isBlank(partOfTestCaseType)) {
            return null;
        }
        List<TestCaseType> testCaseTypes = new ArrayList<>();
        for (TestCaseType testCaseType : values()) {
            if (StringUtils.containsIgnoreCase(testCaseType.name(), partOfTestCaseType)) {
                testCaseTypes.add(testCaseType);
            }
        }
        return testCaseTypes;
    }
}
