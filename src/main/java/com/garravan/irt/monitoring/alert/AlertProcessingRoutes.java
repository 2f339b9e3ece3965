/*
 * Defines the Camel routes that look up a consumer's alerts, handle each alert, and then schedule
 * external integrations for the results. A request taken from a Hazelcast SEDA queue is turned
 * into handle-alert requests, which are split across the alertsPool executor behind an in-memory
 * idempotent guard keyed by consumer id and alert id. The guard repository is created in configure
 * and shared with the handle route, which removes each key when handling ends. After the split,
 * notification status is determined and alerts due for notification are queued for external
 * integration unless their RETRY status defers them. Deferred RETRY alerts are then grouped by
 * message id and queued.
 */
package com.garravan.irt.monitoring.alert;

import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.support.processor.idempotent.MemoryIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlertProcessingRoutes extends RouteBuilder {

    /**
     * Number of concurrent consumers on the external-integrations SEDA queue, 5 when the property
     * is unset.
     */
    private final int externalIntegrationProcessorsLimit;

    public AlertProcessingRoutes(CamelContext context, @Value("${irt.monitoring.external-integration-processors-limit:5}") int externalIntegrationProcessorsLimit) {
        super(context);
        this.externalIntegrationProcessorsLimit = externalIntegrationProcessorsLimit;
    }

    @Override
    public void configure() throws Exception {
        // Local to configure but captured by both the split route and the handle route's finally
        // step, so both use the same key set.
        MemoryIdempotentRepository repository = new MemoryIdempotentRepository();

        // transferExchange=true carries headers across the Hazelcast queue. The consumer is copied
        // to a header because the lookup bean replaces the body with the alert list, and the later
        // logs and the prepare step read the consumer from there.
        from("hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?concurrentConsumers=3&transferExchange=true")
            .routeId("monitoring/alert/findAndProcessAlertsForConsumerRoute")
            .log(LoggingLevel.INFO, log, "Starting lookup and processing of alerts for consumer '${body.consumer.name}'. Agent: ${body.consumer.agent.systemId}. Organization: ${body.consumer.agent.organizationId}")
            .setHeader("consumer", simple("${body.consumer}"))
            .bean("alertProcessingService", "lookupAlertsForConsumer")
            .log(LoggingLevel.INFO, log, "${body.size()} alerts were found for consumer '${header.consumer.name}'. Agent: ${header.consumer.agent.systemId}. Organization: ${header.consumer.agent.organizationId}")
            .to("direct:prepareAndSendHandleAlertRequests");

        // Hands the prepared requests to a local SEDA queue, so per-alert work runs on that
        // queue's consumers instead of the Hazelcast consumer threads.
        from("direct:prepareAndSendHandleAlertRequests")
            .routeId("monitoring/alert/prepareAndSendHandleAlertRequestsRoute")
            .bean("alertProcessingService", "prepareHandleAlertRequests(${body}, ${header.consumer})")
            .to("seda:splitAndHandleAlertRequests");

        // Setting an executor service makes the split run its parts in parallel on alertsPool.
        // synchronous(true) keeps routing on one thread once the split completes. With no
        // aggregation strategy, the two routes after the split receive the original request list.
        // A key such as "7-a1" for consumer 7 and alert a1 lets a duplicate that arrives while the
        // first copy is in flight skip both the 50 ms delay and handling.
        from("seda:splitAndHandleAlertRequests")
            .routeId("monitoring/alert/splitAndHandleAlertRequests")
            .split(body())
            .synchronous(true)
            .executorService("alertsPool")
            .setHeader("uniqueAlertId", simple("${header.consumer.id}-${body.receivedAlert.id}"))
            .idempotentConsumer(simple("${header.uniqueAlertId}"), repository)
                .delay(50)
                .syncDelayed()
                .end()
                .to("direct:monitoring/alert/handleAlert")
            .end()
            .end()
            .to("direct:monitoring/alert/determineNotificationStatus")
            .to("direct:monitoring/alert/processAlertsWithRetryStatus");

        // Only PRO, CPI MPL, CPI runtime artifact, CPI metric and API management alerts are
        // enriched, and any other type goes straight to alertHandler. Every Throwable is caught
        // and logged, so one failing alert does not abort the split. The finally step removes the
        // key, which leaves the repository holding only in-flight ids and lets the same alert be
        // handled again on a later run.
        from("direct:monitoring/alert/handleAlert")
            .routeId("monitoring/alert/handleAlertRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Starting processing alert. Agent: ${body.consumer.agent.systemId}, consumer: ${body.consumer.name}")
                .log(LoggingLevel.TRACE, log, "Handle alert request: ${body.receivedAlert}, agent: ${body.consumer.agent}, Consumer: ${body.consumer}, Rules: ${body.rules}")
                .choice()
                    .when(simple("${body.receivedAlert.type} == 'PRO_ALERT'"))
                         .bean("proReceivedAlertEnricher", "enrich")
                    .endChoice()
                    .when(simple("${body.receivedAlert.type} == 'CPI_MPL_ALERT'"))
                        .bean("alertProcessingService", "checkIfAlertAlreadyExists")
                        .bean("cpiMplReceivedAlertEnricher", "enrich")
                    .endChoice()
                    .when(simple("${body.receivedAlert.type} == 'CPI_RUNTIME_ARTIFACT_ALERT'"))
                        .bean("cpiRuntimeArtifactReceivedAlertEnricher", "enrich")
                    .endChoice()
                    .when(simple("${body.receivedAlert.type} == 'CPI_METRIC_ALERT'"))
                        .bean("cpiMetricAlertEnricher", "enrich")
                    .endChoice()
                    .when(simple("${body.receivedAlert.type} == 'API_MGMT_ALERT'"))
                        .bean("apiManagementReceivedAlertEnricher", "enrich")
                    .endChoice()
                .end()
                .bean("alertHandler", "handle")
            .endDoTry()
            .doCatch(RuleNotFoundException.class)
                .log(LoggingLevel.DEBUG, log, "Rule wasn't found for alert ${header.uniqueAlertId}, alert will be skipped. Agent system id: ${body.consumer.agent.systemId}, consumer: ${body.consumer.name}.")
                .log(LoggingLevel.TRACE, log, "Additional info for RuleNotFoundException: Agent: ${body.consumer.agent}, Consumer: ${body.consumer}, Rules: ${body.rules}. Cause: ${exception.message}.")
            .doCatch(AlertAlreadyExistsException.class)
                .log(LoggingLevel.DEBUG, log, "Skipping CPI MPL ALERT alert ${header.uniqueAlertId} because it's already registered in DB")
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Processing of alert failed. Agent: ${body.consumer.agent}, Consumer: ${body.consumer}, Rules: ${body.rules}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
            .doFinally()
                .log(LoggingLevel.TRACE, log, "Removing alert id ${header[uniqueAlertId]} from idempotent repository.")
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("uniqueAlertId")))
            .end();

        // The service's answer is stored in a header, and only a literal false queues the alert
        // now. Any other value is only logged, leaving the alert to the RETRY route.
        from("direct:monitoring/alert/processExternalIntegrationIfItsNotAlertWithRetryStatusThatShouldBeHandledLater")
            .routeId("monitoring/alert/processExternalIntegrationIfItsNotAlertWithRetryStatusThatShouldBeHandledLater")
            .log(LoggingLevel.DEBUG, log, "Check if external integrations for alert ${body} should be done now or later")
            .setHeader("alertWithRetryStatusShouldBeHandledLater")
            .method("alertsWithRetryStatusProcessingService", "isAlertWithRetryStatusShouldBeHandledLater")
            .choice()
                .when(simple("${header.alertWithRetryStatusShouldBeHandledLater} == false"))
                    .to("seda:monitoring/alert/processExternalIntegrations")
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.DEBUG, log, "External integrations for alert ${body.id} will be done later because it has a RETRY status")
                .endChoice()
            .end();

        // The queue's concurrency is set from the configured limit, so a limit of 5 gives
        // "concurrentConsumers=5". Failures are logged and not rethrown.
        fromF("seda:monitoring/alert/processExternalIntegrations?concurrentConsumers=%d", externalIntegrationProcessorsLimit)
            .routeId("monitoring/alert/processExternalIntegrationsRoute")
            .log(LoggingLevel.DEBUG, log, "Starting post processing of alert: ${body}")
            .doTry()
                .bean("externalIntegrationProcessor", "processExternalIntegrations")
            .endDoTry()
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Post processing of alert: ${body.alert} failed.")
            .end();

        // The service turns the body into a collection whose elements are checked one by one, and
        // elements with any status other than NOTIFICATIONS_WILL_BE_SENT are dropped. Because the
        // exception is caught, the caller still goes on to the RETRY route after a failure here.
        from("direct:monitoring/alert/determineNotificationStatus")
            .routeId("monitoring/alert/determineNotificationStatusRoute")
            .log(LoggingLevel.DEBUG, log, "Starting notification status determination for handled alerts")
            .doTry()
                .bean("notificationStatusProcessingService", "determineNotificationStatus")
                .split(body())
                    .choice()
                        .when(simple("${body.notificationsStatus} == 'NOTIFICATIONS_WILL_BE_SENT'"))
                            .to("direct:monitoring/alert/processExternalIntegrationIfItsNotAlertWithRetryStatusThatShouldBeHandledLater")
                        .endChoice()
                    .end()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Determination of notification status for handled alerts failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
            .end();

        // Each group of waiting alerts with the same message id is processed in parallel on
        // alertsWithRetryStatusPool. The alerts collected for a group are split again and queued
        // one by one for external integration.
        from("direct:monitoring/alert/processAlertsWithRetryStatus")
            .routeId("monitoring/alert/processAlertsWithRetryStatusRoute")
            .log(LoggingLevel.DEBUG, log, "Start processing alerts with a RETRY status")
            .doTry()
                .bean("alertsWithRetryStatusProcessingService", "groupWaitingAlertsWithSameMessageId")
                .split(body())
                    .synchronous(true)
                    .executorService("alertsWithRetryStatusPool")
                    .bean("alertsWithRetryStatusProcessingService", "collectAlertsWithRetryStatusForWhichExternalIntegrationShouldBeDone")
                    .split(body())
                        .log(LoggingLevel.DEBUG, log, "Process external integrations for alert which had a RETRY status: ${body}")
                        .to("seda:monitoring/alert/processExternalIntegrations")
                    .end()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Processing alerts with a RETRY status failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
            .end();
    }
}
