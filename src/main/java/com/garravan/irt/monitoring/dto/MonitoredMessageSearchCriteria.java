/*
 * Carries criteria for querying monitored messages: an organization id passed to the parent
 * constructor, plus optional monitor id, agent id, a single post-processing status and a list of
 * statuses, all exposed through Lombok accessors.
 */
package com.garravan.irt.monitoring.dto;

import com.garravan.irt.common.dto.criteria.AbstractEntitySearchCriteria;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class MonitoredMessageSearchCriteria extends AbstractEntitySearchCriteria {

    private String integrationObjectMonitorId;
    private String agentId;
    private PostProcessingStatus postProcessingStatus;
    private List<String> statuses;

    public MonitoredMessageSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
