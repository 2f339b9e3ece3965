/*
 * Persistent CPI message processing log data, tied to its MonitoredMessage through
 * monitoredMessageId and scoped by organizationId. CpiMonitoredMessagePayload rows point back to
 * this entity through its id, which they hold as cpiMonitoredMessageMetadataId; the custom headers
 * are kept as one plain string.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * CPI message processing log data of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiMonitoredMessageMetadata extends AbstractEntity {

    private String organizationId;
    private String monitoredMessageId;
    private String messageGuid;
    private String correlationId;
    private String integrationFlowName;
    private String status;
    private String customStatus;
    private String logLevel;
    private Date logStart;
    private Date logEnd;
    private String applicationMessageId;
    private String applicationMessageType;
    private String sender;
    private String receiver;
    private String customHeaders;
}
