/*
 * Stored record of a time range, fromDate to toDate, for which one agent runtime has no collected
 * statistics, on top of the AbstractEntity fields.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A time range for which no statistics could be collected.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MplStatisticsGap extends AbstractEntity {

    private String agentId;
    private String runtime;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
}
