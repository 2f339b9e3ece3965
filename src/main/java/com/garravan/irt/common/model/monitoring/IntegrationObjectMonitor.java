/*
 * Binds one integration object to the agent that polls it within an organization; MonitoredMessage
 * rows point back through integrationObjectMonitorId.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An integration object whose messages are polled for monitoring.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectMonitor extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String integrationObjectId;
}
