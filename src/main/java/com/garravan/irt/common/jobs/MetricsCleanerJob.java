/*
 * Deletes one organization's metric rows that are older than a day count read from its properties.
 * The organization id comes from the Camel message header of that name, so a route calls this
 * method; it is not scheduled through OrganizationPropertyJob.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

/**
 * Removes the metrics of the organization's systems that were collected before the lifetime
 * ("metricsLifetime", days, 90 when unset) ends; MetricsCleanerRouter runs it every hour.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MetricsCleanerJob {

    public static final String LIFETIME_PROPERTY = "metricsLifetime";

    private final PropertyDao propertyDao;
    private final MetricMapper metricMapper;

    public void cleanMetrics(@Header("organizationId") String organizationId) {
        // Falls back to the shared default of 90 days when metricsLifetime is unset. The value is
        // trimmed, so " 45 " counts as 45 days, while a value that isn't a number throws
        // NumberFormatException before anything is deleted.
        Property lifetime = propertyDao.getByOrganizationIdAndName(organizationId, LIFETIME_PROPERTY, OrganizationPropertyJob.DEFAULT_LIFETIME_IN_DAYS, false);
        Date rightBoundDate = DateUtils.addDays(new Date(), -Integer.parseInt(lifetime.getValue().trim()));
        int deleted = metricMapper.deleteOldMetrics(organizationId, rightBoundDate);
        log.debug("{} metrics collected before {} were removed for organization {}", deleted, rightBoundDate, organizationId);
    }
}
