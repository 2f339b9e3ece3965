package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MonitoredMessageMapper {

    MonitoredMessage selectByIdAndOrganizationId(String id, String organizationId);

    List<MonitoredMessage> searchProMonitoredMessagesByCriteria(MonitoredMessageSearchCriteria searchCriteria);

    List<MonitoredMessage> selectProMonitoredMessagesByFilter(MonitoredMessageFilter filter);

    List<MonitoredMessage> selectCpiMonitoredMessagesByFilter(MonitoredMessageFilter filter);

    /**
     * The count and select statements share one filter type. Totals match the listed rows only if
     * both statements apply the same conditions.
     */
    Integer getCountOfProMonitoredMessagesByFilter(MonitoredMessageFilter filter);

    Integer getCountOfCpiMonitoredMessagesByFilter(MonitoredMessageFilter filter);

    void insert(MonitoredMessage targetMonitoredMessage);

    void update(MonitoredMessage monitoredMessage);

    /**
     * Returns the deleted row count. The cutoff is a java.util.Date despite the parameter name.
     */
    int deleteOldMonitoredMessages(String organizationId, Date localDateTime, String siteType);

    /**
     * The latest registration date of the monitor's messages, null when it has none.
     */
    Date getLastRegistrationDate(String integrationObjectMonitorId);

    /**
     * The organization's messages of which no payload was downloaded: CPI ones without runs, PI/PO
     * ones without logged versions.
     */
    List<MonitoredMessage> selectWithoutDownloadedPayloads(String organizationId);
}
