/*
 * Join entity: payloadId refers to the stored content, cpiMonitoredMessageMetadataId to a
 * CpiMonitoredMessageMetadata, and name labels the payload.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Links a stored payload (blob store entry) to the CPI metadata of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiMonitoredMessagePayload extends AbstractEntity {

    private String cpiMonitoredMessageMetadataId;
    private String payloadId;
    private String name;
}
