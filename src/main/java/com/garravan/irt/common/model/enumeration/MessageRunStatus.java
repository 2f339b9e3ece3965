/*
 * Message run outcomes, with a lookup that collects every constant whose name contains a given
 * fragment, ignoring case.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum MessageRunStatus {
    SENT,
    SENT_WITH_ERROR,
    NOT_SENT,
    MESSAGE_FAILED;

    public static List<MessageRunStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            // Blank input returns null rather than an empty list, so callers can tell it apart
            // from a fragment that matches nothing.
            return null;
        }

        List<MessageRunStatus> enumElements = new ArrayList<>();
        for (MessageRunStatus runStatus : values()) {
            // Substring match: "sent" yields SENT, SENT_WITH_ERROR and NOT_SENT.
            if (StringUtils.containsIgnoreCase(runStatus.name(), partOfName)) {
                enumElements.add(runStatus);
            }
        }

        return enumElements;
    }
}
