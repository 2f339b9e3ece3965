/*
 * Builds and manages one cron-triggered Camel route per organization, using a cron expression, a
 * default and route metadata that subclasses supply. resetScheduling removes any existing route
 * for the organization and then adds a new one built by getSchedulerRoute. Each trigger firing
 * gets a jobRunId made from the organization and the fire time to the minute. The run passes an
 * idempotent check and then goes on to the seda stage channel. cancelScheduling clears that seda
 * queue and then stops and removes the organization's route.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;

import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;

public abstract class ScheduledRouter extends RouteBuilder {
    /**
     * Context that scheduler routes are added to and removed from in both resetScheduling and
     * cancelScheduling.
     */
    private final CamelContext camelContext;
    /**
     * Hazelcast repository that records jobRunIds, so the route forwards each run id only once.
     */
    private final HazelcastIdempotentRepository repository;

    public ScheduledRouter(CamelContext camelContext, HazelcastIdempotentRepository repository) {
        this.camelContext = camelContext;
        this.repository = repository;
    }

    public CamelContext getCamelContext() {
        return camelContext;
    }

    /**
     * Cancelling first stops addRoutes from clashing with an existing route of the same id, and
     * any failure in either step is wrapped in an ApplicationException.
     */
    public void resetScheduling(String organizationId) {
        try {
            cancelScheduling(organizationId);

            camelContext.addRoutes(getSchedulerRoute(organizationId));
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while resetting scheduling: " + ex.getMessage(), ex);
        }
    }

    public void cancelScheduling(String organizationId) {
        try {

            // This id must match the one set in getSchedulerRoute, for example routeId "sched" and
            // organization "42" give "sched-42".
            String routeId = getSchedulerRouteMetadata().routeId + "-" + organizationId;
            if (camelContext.getRoute(routeId) != null) {
                // Purges the first registered endpoint whose URI contains the seda route id. The
                // seda channel has no organization suffix, so messages queued by any organization
                // are dropped.
                SchedulerUtils.purgeQueue(camelContext, camelContext.getEndpointRegistry(), getSedaRouteMetadata().routeId);
                // Waits up to 60 seconds for in-flight exchanges, because Camel removes only
                // stopped routes and removeRoute would otherwise return false.
                camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
                if (!camelContext.removeRoute(routeId)) {
                    throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    protected RouteBuilder getSchedulerRoute(String organizationId) {
        // The route is built lazily, so the cron value is read when addRoutes calls configure and
        // not when this method is called.
        return new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Minute precision means two firings in the same minute produce the same jobRunId,
                // and the idempotent consumer then drops the second.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                String cronExpr = getAndParseCronExpression(organizationId);

                // An invalid expression throws here and aborts configure, and resetScheduling
                // reports it as an ApplicationException.
                CronExpression.validateExpression(cronExpr);
                // per-organization endpoint name; whitespace in the cron expression is encoded as '+' for the URI
                fromF(StringUtils.replace(getSchedulerRouteMetadata().sourceChannel, "?", "-" + organizationId + "?"), cronExpr.replaceAll("\\s", "+"))
                    .routeId(getSchedulerRouteMetadata().routeId + "-" + organizationId)
                    .process(exchange -> exchange.getIn().setHeader("jobRunId", String.format("%s-%s", organizationId, dateFormat.format(exchange.getIn().getHeader("fireTime")))))
                    .setHeader("organizationId", simple(organizationId))
                    .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .log(LoggingLevel.DEBUG, "Sending message ${header.jobRunId} to the next stage")
                    .delay(50L)
                    .syncDelayed()
                    .end()
                    .to(getSedaRouteMetadata().sourceChannel)
                .end();

            }
        };
    }

    /**
     * May return null, in which case the default expression is used.
     */
    public abstract Property getCronExpressionProperty(String organizationId);

    public abstract String getCronExpressionDefaultValue();

    /**
     * The default applies when the property is null or its value is blank, and either result is
     * passed through normalizeCronExpression.
     */
    public String getAndParseCronExpression(String organizationId) {
        Property cronExprProperty = getCronExpressionProperty(organizationId);
        String cronExpr = getCronExpressionDefaultValue();
        if (cronExprProperty != null && StringUtils.isNotBlank(cronExprProperty.getValue())) {
            cronExpr = cronExprProperty.getValue();
        }
        return IrtUtils.normalizeCronExpression(cronExpr);
    }

    /**
     * Supplies the scheduler's source endpoint template and base route id, and the organization id
     * is appended to both.
     */
    public abstract Constants.Route getSchedulerRouteMetadata();

    /**
     * Supplies the seda channel that scheduled runs are sent to, whose routeId is used to find the
     * queue to purge.
     */
    public abstract Constants.Route getSedaRouteMetadata();
}
