/*
 * Processing stages, each with a numeric code and a title, plus a parser that reads the code from
 * text.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Stage of a PI/PO message in its processing: 1 before and 2 after the sender (request) mapping,
 * 3 and 4 the synchronous response before and after the response mapping. Platforms without
 * stages (CPI, Event Mesh, B2B scenarios) use NONE.
 */
@Getter
public enum MessageProcessingStage {
    NONE("0", "None"),
    BEFORE_SENDER_MAPPING("1", "Before sender mapping"),
    /**
     * The code "1.5" falls between stages 1 and 2, which is why stage codes are strings and not
     * integers.
     */
    INBOUND_EDI_XML("1.5", "Inbound EDI converted to XML"),
    AFTER_SENDER_MAPPING("2", "After sender mapping"),
    SYNC_SERVICE_RESPONSE("3", "Sync service response"),
    AFTER_RESPONSE_MAPPING("4", "After response mapping");

    private final String stageNumber;
    private final String title;

    MessageProcessingStage(String stageNumber, String title) {
        this.stageNumber = stageNumber;
        this.title = title;
    }

    /**
     * A blank number gives NONE; an unknown one is rejected.
     */
    public static MessageProcessingStage fromStageNumber(String stageNumber) {
        if (StringUtils.isBlank(stageNumber)) {
            return NONE;
        }
        // Trims before the exact match, so " 2 " gives AFTER_SENDER_MAPPING, while "2.0" is
        // rejected.
        String trimmedStageNumber = stageNumber.trim();
        return Arrays.stream(values())
            .filter(stage -> stage.stageNumber.equals(trimmedStageNumber))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown message processing stage number: " + stageNumber));
    }
}
