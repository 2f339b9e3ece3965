/*
 * Deletes an organization's old monitored messages one monitor at a time. The cut-off date is
 * computed once per pass, then every integration object monitor of the organization has its older
 * messages removed, and the counts are summed for a single log line. Scheduling comes from
 * OrganizationPropertyJob under the monitoredMessagesCleanerJob properties.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Removes the monitored messages of every monitor of the organization that were registered before
 * the lifetime ("monitoredMessagesLifetime", days) ends.
 */
@Slf4j
@Component
public class MonitoredMessagesCleanerJob extends OrganizationPropertyJob {

    public static final String LIFETIME_PROPERTY = "monitoredMessagesLifetime";

    @Getter
    private final Logger logger = log;
    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final MonitoredMessageDao monitoredMessageDao;

    public MonitoredMessagesCleanerJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        IntegrationObjectMonitorDao integrationObjectMonitorDao,
        MonitoredMessageDao monitoredMessageDao
    ) throws Exception {
        // Shares the quarterly default cron with AlertsCleanerJob; the name
        // monitoredMessagesCleaner has to match the Spring bean name monitoredMessagesCleanerJob,
        // which the seda route looks up.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "monitoredMessagesCleaner", "Monitored messages cleaner", "0 30 3 1 Jan,Apr,Jul,Oct *",
            Constants.CoreRoutes.MONITORED_MESSAGES_CLEANER_SCHEDULER_ROUTE, Constants.CoreRoutes.MONITORED_MESSAGES_CLEANER_ROUTE);
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.monitoredMessageDao = monitoredMessageDao;
    }

    @Override
    protected void doInternal(String organizationId) {
        // Taken once before the loop, so every monitor is cut at the same instant: with the
        // default of 90 days, messages registered more than 90 days before this moment go.
        Date rightBoundDate = getLifetimeBoundary(organizationId, LIFETIME_PROPERTY);
        int deleted = 0;
        // An organization without monitors deletes nothing and logs 0; an exception from one
        // monitor's delete ends the loop, and the later monitors wait for the next pass.
        for (IntegrationObjectMonitor monitor : integrationObjectMonitorDao.searchByCriteria(new IntegrationObjectMonitorSearchCriteria(organizationId), false)) {
            deleted += monitoredMessageDao.deleteOldMonitoredMessages(monitor.getId(), rightBoundDate, organizationId, false);
        }
        log.info("{} monitored messages registered before {} were removed for organization {}", deleted, rightBoundDate, organizationId);
    }
}
