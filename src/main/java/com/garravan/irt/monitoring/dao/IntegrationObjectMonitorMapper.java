/*
 * A MyBatis mapper for integration object monitors that offers lookup scoped to an organization,
 * criteria search, insert, update and bulk delete.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IntegrationObjectMonitorMapper {

    IntegrationObjectMonitor getByIdAndOrganizationId(String id, String organizationId);

    List<IntegrationObjectMonitor> searchByCriteria(IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria);

    void insert(IntegrationObjectMonitor integrationObjectMonitor);

    void update(IntegrationObjectMonitor integrationObjectMonitor);

    /**
     * This method returns the affected-row count, whereas insert and update return nothing.
     */
    int deleteByIds(List<String> ids);
}
