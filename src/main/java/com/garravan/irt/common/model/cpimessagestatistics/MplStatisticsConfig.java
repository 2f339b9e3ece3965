/*
 * Stored collection state for one agent in one organization. enabled and locked are primitive
 * booleans that start as false, and lastProcessingDate stays null until a run records how far
 * processing got.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Per-agent state of the statistics collection: whether it runs, whether a node holds it, and how
 * far it got.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MplStatisticsConfig extends AbstractEntity {

    private String agentId;
    private String organizationId;
    private boolean enabled;
    private boolean locked;
    private LocalDateTime lastProcessingDate;
}
