/*
 * A MyBatis mapper for Cpi run steps: it reads steps per message and organization, inserts them,
 * links payloads to them and deletes them in bulk.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiMonitoredMessageRunStepMapper {

    List<CpiMonitoredMessageRunStep> selectByMonitoredMessageIdAndOrganizationId(String monitoredMessageId, String organizationId);

    void insert(CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep);

    void addLinkToPayload(CpiMonitoredMessageRunStepPayload payload);

    List<CpiMonitoredMessageRunStepPayload> selectCpiMonitoredMessageRunStepPayloads(List<String> cpiRunStepIds);

    /**
     * Both delete methods take a list named integrationObjectMonitorIds. Which column each one
     * matches is set in the SQL mapping, not here.
     */
    void deleteByIntegrationObjectIds(List<String> integrationObjectMonitorIds);

    void deleteByIntegrationObjectMonitorIds(List<String> integrationObjectMonitorIds);
}
