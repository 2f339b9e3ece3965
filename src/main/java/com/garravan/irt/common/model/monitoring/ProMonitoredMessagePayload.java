/*
 * Links stored content to PI/PO metadata and, redundantly, straight to the monitored message;
 * version is free text, so one message can have several payload rows.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Links a stored payload (blob store entry) of one message version to the PI/PO metadata of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProMonitoredMessagePayload extends AbstractEntity {

    private String proMonitoredMessageMetadataId;
    private String monitoredMessageId;
    private String payloadId;
    private String version;
}
