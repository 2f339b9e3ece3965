/*
 * Stored counters for one iflow on one runtime of one agent over the range dateFrom to dateTo,
 * whose unit is given by interval. The completed, failed and retry counts are primitive longs, so
 * they start at zero rather than null.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Message counts of one iflow on one runtime of an agent for one interval.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MplStatistics extends AbstractEntity {

    private String agentId;
    private String runtime;
    private String iflow;
    private TimeUnit interval;
    private LocalDateTime dateFrom;
    private LocalDateTime dateTo;
    private long completedCount;
    private long failedCount;
    private long retryCount;
}
