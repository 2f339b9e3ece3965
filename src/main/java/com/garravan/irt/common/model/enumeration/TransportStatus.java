/*
 * Transport lifecycle states, plus a text-search helper that turns a partial user entry into the
 * matching statuses.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Approval and import state of a transport.
 */
public enum TransportStatus {
    CREATED,
    WAITING_FOR_APPROVAL,
    DECLINED,
    IN_PROGRESS,
    IMPORTED;

    /**
     * Every status whose name contains the given text, case-insensitively.
     */
    public static List<TransportStatus> filterTransportStatusesByPartialName(String partialName) {
        List<TransportStatus> transportStatuses = new ArrayList<>();
        for (TransportStatus transportStatus : values()) {
            // The text is trimmed for each comparison; null stays null after trim and matches
            // nothing, giving an empty list. Example: "pro" yields WAITING_FOR_APPROVAL and
            // IN_PROGRESS.
            if (StringUtils.containsIgnoreCase(transportStatus.name(), StringUtils.trim(partialName))) {
                transportStatuses.add(transportStatus);
            }
        }
        return transportStatuses;
    }
}
