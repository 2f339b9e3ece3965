/*
 * Fully loaded received-result item that overrides isReceived to return true.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.dto.DiffReport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Report item of a received result: the payload diff against the expected message and the
 * differences of the message properties (dynamic configuration for PRO messages).
 */
@Getter
@Setter
public class ReceivedReportEntryItem extends ReportEntryItem {

    private DiffReport differences;

    /**
     * Both difference lists start empty rather than null, so callers can append or iterate without
     * a null check.
     */
    private List<String> dynamicConfigurationDifferences = new ArrayList<>();

    private List<String> messagePropertiesDifferences = new ArrayList<>();

    @Override
    public boolean isReceived() {
        return true;
    }
}
