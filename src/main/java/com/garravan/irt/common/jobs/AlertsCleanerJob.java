/*
 * Deletes an organization's old alerts on the schedule that OrganizationPropertyJob builds from
 * the properties alertsCleanerJobEnabled and alertsCleanerJobCronExpression, with the cut-off date
 * taken from alertsLifetime.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.service.supporttool.AlertService;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Removes the alerts of the organization created before the lifetime ("alertsLifetime", days)
 * ends.
 */
@Slf4j
@Component
public class AlertsCleanerJob extends OrganizationPropertyJob {

    public static final String LIFETIME_PROPERTY = "alertsLifetime";

    @Getter
    private final Logger logger = log;
    private final AlertService alertService;

    public AlertsCleanerJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        AlertService alertService
    ) throws Exception {
        // The name alertsCleaner gives the bean name alertsCleanerJob, which the seda route calls
        // and which is Spring's default name for this class. The six-field default cron fires at
        // 03:30:00 on the first day of January, April, July and October.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "alertsCleaner", "Alerts cleaner", "0 30 3 1 Jan,Apr,Jul,Oct *",
            Constants.CoreRoutes.ALERTS_CLEANER_SCHEDULER_ROUTE, Constants.CoreRoutes.ALERTS_CLEANER_ROUTE);
        this.alertService = alertService;
    }

    @Override
    protected void doInternal(String organizationId) {
        // With alertsLifetime set to 30, the bound is now minus 30 days and only older alerts go;
        // a value that isn't a number makes Integer.parseInt throw, and nothing is deleted.
        Date rightBoundDate = getLifetimeBoundary(organizationId, LIFETIME_PROPERTY);
        int deleted = alertService.deleteOldAlerts(organizationId, rightBoundDate);
        log.info("{} alerts created before {} were removed for organization {}", deleted, rightBoundDate, organizationId);
    }
}
