/*
 * Join entity from a CpiMonitoredMessageRunStep (cpiMonitoredMessageRunStepId) to stored content
 * (payloadId); unlike the metadata payload it carries no name.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Links a stored payload (blob store entry) to a CPI run step of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiMonitoredMessageRunStepPayload extends AbstractEntity {

    private String cpiMonitoredMessageRunStepId;
    private String payloadId;
}
