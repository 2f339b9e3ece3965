/*
 * Carries the fields of a message monitor filter request: agent, name, statuses, custom status,
 * period, strategy, sender, receiver, runtime artifacts and runtime location. Lombok generates the
 * accessors and toString.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageMonitorFilterRequest {

    private String agentId;

    private String name;

    /**
     * No default is set, so getStatuses and getArtifacts return null when the request leaves them
     * out.
     */
    private List<MessageMonitorFilterStatus> statuses;

    private String customStatus;

    private boolean restrictAccessByUserRole;

    private MessageMonitorFilterPeriod period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts;

    private String runtimeLocationId;
}
