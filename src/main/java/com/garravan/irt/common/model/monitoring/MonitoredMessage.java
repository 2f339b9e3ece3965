/*
 * Root of the monitoring data: the metadata, run, run step and PI/PO payload entities reference
 * its id as monitoredMessageId. It records the source monitor and agent, the message id, a
 * free-form status string and a typed post-processing state.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message found by an integration object monitor, with the state of its post-processing.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MonitoredMessage extends AbstractEntity {

    private String organizationId;
    private String integrationObjectMonitorId;
    private String agentId;
    private String messageId;
    private String status;
    private PostProcessingStatus postProcessingStatus;
    private Date registrationDate;
}
