/*
 * Request holder. messageGuid picks the log, attachmentName picks the entry, and payloadType tells
 * which kind of additional payload is meant.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.integration.cpi.entity.AdditionalPayloadType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies one attachment (or data store entry) of a CPI message processing log.
 */
@Getter
@Setter
@ToString
public class DownloadAttachmentRequest {

    private String messageGuid;
    private String attachmentName;
    private AdditionalPayloadType payloadType;
}
