/*
 * A single step of a CpiMonitoredMessageRun, linked through cpiMonitoredMessageRunId, that also
 * carries the monitor and message ids directly.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A step of a CPI run of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiMonitoredMessageRunStep extends AbstractEntity {

    private String organizationId;
    private String cpiMonitoredMessageRunId;
    private String monitoredMessageId;
    private String integrationObjectMonitorId;
    private String modelStepId;
    private String stepName;
    private String activity;
    private String branchId;
    /**
     * Boxed Integer rather than int, so a missing count can stay null.
     */
    private Integer childCount;
    private Date stepStart;
    private Date stepStop;
}
