/*
 * Adds the CPI run-step fields to the shared uploaded-message fields, and toString includes the
 * parent's fields. splitIndex and multicastIndex are Integers, while the other two split and
 * multicast indexes are strings.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded CPI message, placed in its integration flow by the run step that recorded it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiUploadedMessageDto extends AbstractUploadedMessageDto {

    private String modelStepId;
    private Integer childCount;
    private String branchId;
    private String activity;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
}
