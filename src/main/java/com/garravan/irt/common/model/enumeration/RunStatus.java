/*
 * Deprecated run statuses covering sending, receiving and comparison, with a lookup that collects
 * constants whose names contain a fragment, ignoring case.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public enum RunStatus {
    NOT_SENT,
    SENT,
    SENT_WITH_ERROR,
    MESSAGE_FAILED,
    METADATA_RECEIVED,
    RECEIVED,
    COMPARED,
    NOT_RECEIVED;

    public static List<RunStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Null, empty or whitespace-only input returns null, not an empty list.
            return null;
        }

        List<RunStatus> enumElements = new ArrayList<>();
        for (RunStatus runStatus : values()) {
            // Matches are added in declaration order; "received" yields METADATA_RECEIVED,
            // RECEIVED and NOT_RECEIVED.
            if (StringUtils.containsIgnoreCase(runStatus.name(), partOfName)) {
                enumElements.add(runStatus);
            }
        }

        return enumElements;
    }
}
