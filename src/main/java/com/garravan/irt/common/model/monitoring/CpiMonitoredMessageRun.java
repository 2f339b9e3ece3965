/*
 * One processing run of a monitored CPI message, keyed by the CPI-side runId and bounded by
 * runStart and runStop; run steps reference it by id.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A run (trace) of the CPI message processing log of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiMonitoredMessageRun extends AbstractEntity {

    private String organizationId;
    private String monitoredMessageId;
    private String runId;
    private Date runStart;
    private Date runStop;
}
