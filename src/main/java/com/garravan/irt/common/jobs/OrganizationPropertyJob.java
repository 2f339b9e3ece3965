/*
 * Base for jobs that are switched on and timed per organization. The constructor derives property
 * names from the job name, builds a router bound to a named Hazelcast idempotent repository and
 * registers it with Camel; once the application is ready the scheduling is reset. Subclasses
 * implement doInternal for one organization and may use getLifetimeBoundary to turn a lifetime
 * property into a cut-off date, while the router reads the enable and cron properties through the
 * shared PropertyDao.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;

import lombok.Getter;

import org.apache.camel.CamelContext;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * A job whose schedule is kept in organization properties: "&lt;name&gt;JobEnabled" turns it on and
 * "&lt;name&gt;JobCronExpression" gives its cron. Its scheduler route hands each firing to the job's
 * seda route, which runs the bean "&lt;name&gt;Job". Every job is scheduled for the active
 * organizations once the program has started.
 */
public abstract class OrganizationPropertyJob extends AbstractJob {

    /**
     * Days that "lifetime" properties of the cleaning jobs keep data when they are not set.
     */
    protected static final String DEFAULT_LIFETIME_IN_DAYS = "90";

    /**
     * Protected so that subclasses and the inner router read organization properties through the
     * same DAO.
     */
    protected final PropertyDao propertyDao;
    @Getter
    private final String jobTitle;
    @Getter
    private final String enabledPropertyName;
    @Getter
    private final String cronExpressionPropertyName;
    @Getter
    private final String cronExpressionDefaultValue;
    private final JobScheduledRouter router;

    protected OrganizationPropertyJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        String name,
        String jobTitle,
        String cronExpressionDefaultValue,
        Constants.Route schedulerRoute,
        Constants.Route sedaRoute
    ) throws Exception {
        super(organizationDao);
        this.propertyDao = propertyDao;
        this.jobTitle = jobTitle;
        // For the name alertsCleaner these become alertsCleanerJobEnabled and
        // alertsCleanerJobCronExpression; the repository is named
        // alertsCleanerJobIdempotentRepository.
        this.enabledPropertyName = name + "JobEnabled";
        this.cronExpressionPropertyName = name + "JobCronExpression";
        this.cronExpressionDefaultValue = cronExpressionDefaultValue;
        // The bean name is name plus "Job", so a subclass's run method is reached only when its
        // Spring bean carries that name, as the default name of a @Component class such as
        // AlertsCleanerJob does.
        this.router = new JobScheduledRouter(
            camelContext,
            new HazelcastIdempotentRepository(hazelcastInstance, name + "JobIdempotentRepository"),
            schedulerRoute,
            sedaRoute,
            name + "Job"
        );
        // Routes are added while the bean is being constructed, which is why the constructor
        // declares throws Exception.
        camelContext.addRoutes(router);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void scheduleForActiveOrganizations() {
        resetScheduling();
    }

    @Override
    protected ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyDao.getByOrganizationIdAndName(organizationId, enabledPropertyName, false);
    }

    /**
     * The date before which data of the organization is old: now less the days that the given
     * property holds, 90 when it is not set.
     */
    protected Date getLifetimeBoundary(String organizationId, String lifetimePropertyName) {
        Property lifetime = propertyDao.getByOrganizationIdAndName(organizationId, lifetimePropertyName, DEFAULT_LIFETIME_IN_DAYS);
        // Unlike the enable and cron lookups, this uses the overload with a default, so an unset
        // property reads as "90". With "7" the result is seven days before now; a value that isn't
        // a number throws NumberFormatException.
        return DateUtils.addDays(new Date(), -Integer.parseInt(lifetime.getValue().trim()));
    }

    /**
     * Non-static, so it reads propertyDao and cronExpressionPropertyName from the enclosing job.
     */
    private class JobScheduledRouter extends ScheduledRouter {

        private final Constants.Route schedulerRoute;
        private final Constants.Route sedaRoute;
        private final String jobBeanName;

        JobScheduledRouter(CamelContext camelContext, HazelcastIdempotentRepository repository, Constants.Route schedulerRoute, Constants.Route sedaRoute, String jobBeanName) {
            super(camelContext, repository);
            this.schedulerRoute = schedulerRoute;
            this.sedaRoute = sedaRoute;
            this.jobBeanName = jobBeanName;
        }

        @Override
        public void configure() {
            // Each message on the seda channel calls the method run of the bean registered under
            // jobBeanName.
            from(sedaRoute.sourceChannel)
                .routeId(sedaRoute.routeId)
                .bean(jobBeanName, "run");
        }

        @Override
        public Property getCronExpressionProperty(String organizationId) {
            return propertyDao.getByOrganizationIdAndName(organizationId, cronExpressionPropertyName, false);
        }

        @Override
        public String getCronExpressionDefaultValue() {
            return cronExpressionDefaultValue;
        }

        @Override
        public Constants.Route getSchedulerRouteMetadata() {
            return schedulerRoute;
        }

        @Override
        public Constants.Route getSedaRouteMetadata() {
            return sedaRoute;
        }
    }
}
