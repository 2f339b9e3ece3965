/*
 * Deprecated result statuses with a lookup that collects, in declaration order, each constant
 * whose name contains a fragment, ignoring case.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public enum ResultStatus {
    UNFINISHED,
    UNEXPECTED,
    NOT_COMPARED,
    SUCCESS,
    ERROR;

    public static List<ResultStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Blank input yields null; a fragment matching nothing yields an empty list.
            return null;
        }

        List<ResultStatus> enumElements = new ArrayList<>();
        for (ResultStatus resultStatus : values()) {
            // Example: "ED" matches UNFINISHED, UNEXPECTED and NOT_COMPARED.
            if (StringUtils.containsIgnoreCase(resultStatus.name(), partOfName)) {
                enumElements.add(resultStatus);
            }
        }

        return enumElements;
    }
}
