/*
 * Keeps one Quartz-triggered Camel route per agent that periodically hands the agent's id and
 * organization to the monitored-messages polling route. At startup, initialize walks the active
 * organizations and looks up agents on the platforms eligible for polling. It skips decentral
 * adapter engines and passes every other agent to updateMonitoredMessagesPollingRoute. That method
 * removes the agent's existing route, then adds a new one only if polling is enabled and a valid
 * cron expression can be built. Each firing gets a jobRunId, which an idempotent consumer backed
 * by the shared Hazelcast repository checks for duplicates, and
 * getIntegrationObjectMonitorIdsForPolling is bound to the route headers this schedule sets.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import jakarta.annotation.PostConstruct;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PollingSchedulerService {

    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final CamelContext camelContext;
    /**
     * Repository the idempotent consumer in every agent route checks jobRunIds against.
     */
    private final HazelcastIdempotentRepository hazelcastIdempotentRepository;

    public PollingSchedulerService(
            OrganizationDao organizationDao,
            AgentDao agentDao,
            IntegrationObjectMonitorDao integrationObjectMonitorDao,
            CamelContext camelContext,
            @Qualifier("monitoredMessagesPollingIdempotentRepository")
            HazelcastIdempotentRepository hazelcastIdempotentRepository
    ) {
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.camelContext = camelContext;
        this.hazelcastIdempotentRepository = hazelcastIdempotentRepository;
    }

    @PostConstruct
    private void initialize() {
        boolean batchMode = false;
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            // The try wraps each organization separately, so one failing lookup or route update is
            // logged and the remaining organizations still get their routes.
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForMonitoredMessagesPolling());
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
                for (Agent agent : agents) {
                    // Agents without additional data are not skipped here;
                    // updateMonitoredMessagesPollingRoute then does nothing for them.
                    if (agent.getDeserializedAdditionalData() != null
                            && agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                        continue;
                    }
                    updateMonitoredMessagesPollingRoute(agent);
                }
            } catch (Exception e) {
                log.error("Cannot initialize Monitored Messages Polling Route for organization {}", organizationId, e);
            }
        }
    }

    /**
     * Rebuilds the agent's route rather than editing it, so it is safe to call repeatedly after
     * agent settings change. A failure inside cancelScheduling is not caught here and reaches the
     * caller as an ApplicationException.
     */
    public void updateMonitoredMessagesPollingRoute(Agent agent) {
        log.trace("#updateMonitoredMessagesPollingRoute: agent={}", agent.getSystemId());
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        // With null additional data, any existing route is left in place untouched.
        if (deserializedAdditionalData != null) {
            cancelScheduling(agentId);

            // The check comes after cancelScheduling, so a virtual agent or one with polling
            // disabled ends up with no route.
            if (agent.isVirtual() || !deserializedAdditionalData.isMonitoredMessagesPollingEnabled()) {
                return;
            }

            String cronExpression = deserializedAdditionalData.getMonitoredMessagesPollingCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                // Quartz six-field default (seconds, minutes, hours, day-of-month, month,
                // day-of-week): fires at the top of every hour. After parsing it becomes "0 0 * *
                // * ?".
                cronExpression = "0 0 * * * *";
            }
            cronExpression = parseCronExpression(cronExpression);

            try {
                // An invalid expression throws ParseException, so no route is added and the agent
                // stays unscheduled after the earlier cancel.
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createMonitoredMessagesPollingScheduledRouter(agent, cronExpression));
                log.debug("MonitoredMessagesPolling route added to context, cronExpression={}", cronExpression);
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    /**
     * Camel bean binding fills the parameters from the agentId and organizationId headers that the
     * scheduled route sets. It returns only the ids of the agent's monitors.
     */
    public List<String> getIntegrationObjectMonitorIdsForPolling(@Header("agentId") String agentId, @Header("organizationId") String organizationId) {
        log.debug("#getIntegrationObjectMonitorIdsForPolling(String agentId, String organizationId): {}, {}", agentId, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(organizationId);
        integrationObjectMonitorSearchCriteria.setAgentId(agentId);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(integrationObjectMonitorSearchCriteria, batchMode);
        return Utils.getValuesList(integrationObjectMonitors, AbstractEntity::getId);
    }

    @SuppressWarnings("Duplicates")
    private static String parseCronExpression(String cronExpression) {
        // Quartz needs '?' in either day-of-month or day-of-week, so day-of-week is replaced when both are set
        String[] splitted = cronExpression.split("\\s");
        // Example: "0 30 8 1 * MON" becomes "0 30 8 1 * ?". Expressions with five or fewer fields,
        // or ones that already contain '?', come back unchanged.
        if (splitted.length > 5 && !splitted[3].equals("?") && !splitted[5].equals("?")) {
            splitted[5] = "?";
            return StringUtils.join(splitted, " ");
        } else {
            return cronExpression;
        }
    }

    private RouteBuilder createMonitoredMessagesPollingScheduledRouter(Agent agent, String cronExpression) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                String agentId = agent.getId();
                // Minute resolution means all fires of one agent within the same minute share a
                // jobRunId.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                fromF(
                        StringUtils.replace(
                                "quartz://monitoredMessagesPollingTimer?cron=%s",
                                "?",
                                "-" + agentId + "?"
                        ),
                        cronExpression.replaceAll("\\s", "+")
                )
                        .routeId("monitoredMessagesPollingScheduleRouter-" + agentId)
                        .process(exchange -> exchange.getIn().setHeader(
                                "jobRunId",
                                String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                        ))
                        .setHeader("agentId", simple(agentId))
                        .setHeader("organizationId", simple(agent.getOrganizationId()))
                        .log(LoggingLevel.DEBUG, log, "Start monitored messages polling preparations, jobRunId: ${header.jobRunId}")
                        .idempotentConsumer(
                                simple("${header.jobRunId}"),
                                hazelcastIdempotentRepository
                        )
                        .delay(50)
                        .syncDelayed()
                        .end()
                        .to("direct:monitoring/findIntegrationObjectMonitorsForPolling")
                        .end();
            }
        };
    }

    /**
     * Stops the route, waiting up to 60 seconds, then removes it. A missing route is a no-op,
     * while a failed stop or removal is rethrown as ApplicationException.
     */
    private void cancelScheduling(String agentId) {
        try {
            String routeId = "monitoredMessagesPollingScheduleRouter-" + agentId;
            if (camelContext.getRoute(routeId) == null) {
                log.trace("Route with id {} doesn't exist", routeId);
                return;
            }

            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }
}
