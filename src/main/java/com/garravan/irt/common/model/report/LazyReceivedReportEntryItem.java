/*
 * Lightweight placeholder holding only the id of a stored comparison result; like
 * ReceivedReportEntryItem it reports itself as received, but it carries no diff.
 */
package com.garravan.irt.common.model.report;

import lombok.Getter;

/**
 * Stands for a received item whose comparison result is stored apart (blob store entry
 * compareResultId) and is loaded only when the report is written.
 */
@Getter
public class LazyReceivedReportEntryItem extends ReportEntryItem {

    private final String compareResultId;

    public LazyReceivedReportEntryItem(String compareResultId) {
        this.compareResultId = compareResultId;
    }

    @Override
    public boolean isReceived() {
        return true;
    }
}
