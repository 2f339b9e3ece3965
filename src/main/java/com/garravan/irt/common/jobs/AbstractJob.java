/*
 * Base class for jobs that run and are scheduled separately for each organization. run wraps the
 * subclass's doInternal with start and finish logging. resetScheduling reads the subclass's enable
 * property and tells the subclass's ScheduledRouter to schedule or cancel that organization's job.
 * isScheduled looks up a Camel route whose id is built from the router's scheduler route id and
 * the organization id. getDelay uses the router's cron expression to report the next run.
 * Subclasses supply the logger, router, work and enable property.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.camel.Header;
import org.apache.camel.Route;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

@RequiredArgsConstructor
public abstract class AbstractJob implements Job {

    /**
     * Property-name keys for mail settings, kept as public constants.
     */
    public static final String SMTP_HOST_PROPERTY = "smtpHost";
    public static final String SMTP_PORT_PROPERTY = "smtpPort";
    public static final String SMTP_USERNAME_PROPERTY = "smtpUsername";
    public static final String SMTP_PASSWORD_PROPERTY = "pwdSmtpPassword";
    public static final String EMAIL_INTEGRATION_ENABLED_PROPERTY = "emailIntegrationEnabled";
    public static final String MAIL_PROTOCOL_PROPERTY = "mailProtocol";
    public static final String SMTP_ENABLE_START_TLS_PROPERTY = "enableStartTLS";
    public static final String EMAIL_FROM_PROPERTY = "emailFrom";
    public static final String EMAIL_TO_PROPERTY = "emailTo";

    private final OrganizationDao organizationDao;

    /**
     * The organization id is taken from the Camel message header "organizationId". Any Exception
     * from doInternal is logged with its stack trace and not rethrown, so the caller sees a normal
     * return, and the finish line is logged only on success.
     */
    public void run(@Header("organizationId") String organizationId) {
        try {
            getLogger().info("Tid: {}. Starting {} job for organizationId {} at {}", Thread.currentThread().getId(), getJobTitle(), organizationId, new Date());
            doInternal(organizationId);
            getLogger().info("Tid: {}. Job {} is finished for organizationId {} at {}", Thread.currentThread().getId(), getJobTitle(), organizationId, new Date());
        } catch (Exception ex) {
            getLogger().error("Tid: {}. Job {}. Unexpected error occurred while processing job: {}. Stack trace: \n {}",
                Thread.currentThread().getId(),
                getJobTitle(),
                ex.getMessage(),
                ExceptionUtils.getStackTrace(ex)
            );
        }
    }

    /**
     * Resets scheduling of the job for every active organization.
     */
    @Override
    public void resetScheduling() {
        // Only organizations the DAO reports as active are reset. The per-organization overload
        // catches its own errors, so one failing organization does not stop the loop.
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            resetScheduling(organizationId);
        }
    }

    /**
     * Adds the job to the scheduler for the organization if its enable property is 'true',
     * otherwise removes it from the scheduler.
     */
    @Override
    public void resetScheduling(String organizationId) {
        try {
            getLogger().debug("Tid: {}. Resetting scheduling for {}.", Thread.currentThread().getId(), getJobTitle());
            Property enableTaskProp = getEnableTaskProperty(organizationId);
            // The job is scheduled only when Boolean.parseBoolean accepts the value, a
            // case-insensitive "true". For example, "TRUE" schedules it, while null, blank or
            // "yes" cancels it.
            if (enableTaskProp == null || StringUtils.isBlank(enableTaskProp.getValue()) || !Boolean.parseBoolean(enableTaskProp.getValue())) {
                getLogger().info(
                    "Tid: {}. {} job is disabled and will be cancelled if it is running.",
                    Thread.currentThread().getId(),
                    getJobTitle()
                );
                getRouter().cancelScheduling(organizationId);
            } else {
                getRouter().resetScheduling(organizationId);
            }
        } catch (Exception ex) {
            // Errors from reading the property or from the router are logged here, not rethrown.
            getLogger().error("Cannot reset scheduling: ", ex);
        }
    }

    protected abstract Logger getLogger();

    protected abstract ScheduledRouter getRouter();

    protected abstract void doInternal(String organizationId);

    protected abstract Property getEnableTaskProperty(String organizationId);

    @Override
    public boolean isScheduled(String organizationId) {
        // The route id is the scheduler route id, a hyphen, then the organization id; for example,
        // "jobRoute" and "42" give "jobRoute-42".
        Route schedulerRoute = getRouter().getCamelContext().getRoute(getRouter().getSchedulerRouteMetadata().routeId + "-" + organizationId);
        return schedulerRoute != null;
    }

    @Override
    public String getDelay(String organizationId) {
        Property enabledTaskProperty = getEnableTaskProperty(organizationId);

        // An empty string is returned only when the job is neither scheduled nor enabled; if
        // either holds, the next run is computed.
        if (!isScheduled(organizationId) && (enabledTaskProperty == null || !Boolean.parseBoolean(enabledTaskProperty.getValue()))) {
            return "";
        }

        try {
            // The next run comes from this organization's cron expression. Any parse or
            // calculation failure is logged as a warning and yields an empty string.
            return IrtUtils.calculateNextRun(getRouter().getAndParseCronExpression(organizationId));
        } catch (Exception ex) {
            getLogger().warn("Error occurred during fetching job delay: " + ex.getMessage());
            return "";
        }
    }
}
