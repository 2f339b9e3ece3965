/*
 * Stored record of one build number an agent reported: which agent, which BuildVersionType, the
 * version value and when it was detected, on top of the AbstractEntity fields.
 */
package com.garravan.irt.common.model.agenthistory;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A build version of an agent's system component, stored when it is first seen.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AgentVersionChangeInfo extends AbstractEntity {

    private String agentId;
    private BuildVersionType buildVersionType;
    private String version;
    private LocalDateTime detectedAt;
}
