/*
 * Report item for a result that never arrived: the constructor presets the status to NOT_RECEIVED,
 * and isReceived always returns false.
 */
package com.garravan.irt.common.model.report;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

public class NotReceivedReportEntryItem extends ReportEntryItem {

    public NotReceivedReportEntryItem() {
        this.testRunResultStatus = TestRunResultStatus.NOT_RECEIVED;
    }

    @Override
    public boolean isReceived() {
        return false;
    }

}
