/*
 * Gathers a consumer's alerts from its agent's platform and feeds them into Camel routes.
 * lookupAndProcessAlertsForConsumer reads the alerts through lookupAlertsForConsumer and sends the
 * whole list, with the consumer as a header, to a direct endpoint. prepareHandleAlertRequests
 * turns such a list into one request per alert, all sharing a single rule list.
 * checkIfAlertAlreadyExists rejects a request whose alert id is already stored for that consumer.
 * The fields are injected collaborators only, so the service keeps no state between calls.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;
import com.garravan.irt.monitoring.alert.handler.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.handler.LookupAlertsRequest;
import com.garravan.irt.monitoring.alert.handler.ReceivedAlert;
import com.garravan.irt.pro.integration.supporttool.AlertRetrieveClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Looks up the alerts of a consumer in its agent's system and hands them to the alert routes
 * (AlertProcessingRoutes), which evaluate the consumer's rules on them.
 * Alerts of Cloud Integration consumers are the message processing logs that match the consumer's
 * condition; alerts of PI consumers are those the PI system holds for the alert consumer of the
 * consumer's name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertProcessingService {

    /**
     * Camel's hazelcast-seda queue; with transferExchange=true the queued message carries the
     * exchange's headers and properties, not only the body.
     */
    public static final String LOOKUP_AND_PROCESS_ALERTS_ENDPOINT = "hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?transferExchange=true";
    /**
     * A direct endpoint runs its route in the caller's thread, so the send in
     * lookupAndProcessAlertsForConsumer returns only after the route has finished, and a route
     * failure surfaces from that send.
     */
    private static final String PREPARE_AND_SEND_HANDLE_ALERT_REQUESTS_ENDPOINT = "direct:prepareAndSendHandleAlertRequests";

    private final MessageProcessingLogClient messageProcessingLogClient;
    private final AlertRetrieveClient alertRetrieveClient;
    private final RequestContextCreationService requestContextCreationService;
    private final RuleService ruleService;
    private final AlertService alertService;
    private final ProducerTemplate producerTemplate;

    /**
     * Looks up the consumer's alerts here and hands them to the routes; the number found.
     */
    public int lookupAndProcessAlertsForConsumer(Consumer consumer) {
        List<ReceivedAlert> receivedAlerts = lookupAlertsForConsumer(new LookupAlertsRequest(consumer));
        // The consumer travels as the "consumer" header so the route can pass both the list and
        // the consumer to prepareHandleAlertRequests.
        producerTemplate.sendBodyAndHeader(PREPARE_AND_SEND_HANDLE_ALERT_REQUESTS_ENDPOINT, receivedAlerts, "consumer", consumer);
        // The count comes from the looked-up list, so it includes every alert found, whatever the
        // route later does with each one.
        return receivedAlerts.size();
    }

    public List<ReceivedAlert> lookupAlertsForConsumer(LookupAlertsRequest lookupAlertsRequest) {
        Consumer consumer = lookupAlertsRequest.getConsumer();
        Agent agent = consumer.getAgent();
        List<ReceivedAlert> receivedAlerts = new ArrayList<>();
        // Metric consumers fail both platform checks and fall through to the warning. For example,
        // a CPI agent with a METRIC_CONSUMER yields an empty list.
        if (Platform.CPI.equals(agent.getPlatform()) && !ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
            // One request context, built with the runtime location id from the consumer's
            // additional data, serves both the log query and every error lookup below.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, consumer.getDeserializedAdditionalData().getRuntimeLocationId());
            // The consumer's condition is applied with the current time passed as the reference
            // date.
            List<MessageProcessingLog> logs = messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContext, consumer.getDeserializedAdditionalData().getCondition(), new Date());
            for (MessageProcessingLog messageProcessingLog : logs) {
                // Each log costs one more call for its error information, so 20 matching logs mean
                // 21 calls in total.
                String errorInformation = messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLog.getMessageGuid());
                receivedAlerts.add(ReceivedAlert.fromMessageProcessingLog(messageProcessingLog, errorInformation));
            }
        } else if (Platform.PRO.equals(agent.getPlatform()) && !ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
            // PI alerts come back as raw strings fetched by connection properties and consumer
            // name; each string becomes one ReceivedAlert.
            for (String alert : alertRetrieveClient.retrieveSingleAlerts(agent.toConnectionProperties(), consumer.getName())) {
                receivedAlerts.add(ReceivedAlert.fromProAlert(alert));
            }
        } else {
            // Only a warning: no exception is thrown, the caller gets an empty list, and
            // lookupAndProcessAlertsForConsumer still sends it and returns 0.
            log.warn("Alerts of {} consumer '{}' of {} agent {} cannot be looked up", consumer.getConsumerType(), consumer.getName(),
                agent.getPlatform(), agent.getSystemId());
        }
        return receivedAlerts;
    }

    /**
     * One request per received alert, each with the consumer's rules and their integrations.
     */
    public List<HandleAlertRequest> prepareHandleAlertRequests(List<ReceivedAlert> receivedAlerts, Consumer consumer) {
        // Rules are loaded once per batch, even when the alert list is empty.
        List<Rule> rules = ruleService.getRulesByConsumerId(consumer.getId(), consumer.getOrganizationId());
        List<HandleAlertRequest> requests = new ArrayList<>();
        for (ReceivedAlert receivedAlert : receivedAlerts) {
            // Every request holds the same rules list instance, so a change made to it through one
            // request is seen by all.
            requests.add(new HandleAlertRequest(receivedAlert, consumer, rules));
        }
        return requests;
    }

    /**
     * Message processing logs are read again on every lookup; those already stored as alerts of
     * the consumer are skipped.
     */
    public void checkIfAlertAlreadyExists(HandleAlertRequest request) {
        // The search is scoped to the consumer's organization, then narrowed to that consumer and
        // the received alert's id.
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(request.getConsumer().getOrganizationId());
        alertSearchCriteria.setConsumerId(request.getConsumer().getId());
        alertSearchCriteria.setReceivedAlertId(request.getReceivedAlert().getId());
        // batchMode is false for this single lookup. Any hit at all counts as a duplicate.
        if (!alertService.searchAlerts(alertSearchCriteria, false).isEmpty()) {
            // Duplicates are signalled by an exception, not by a return value, so the calling
            // route must catch AlertAlreadyExistsException to skip the alert.
            throw new AlertAlreadyExistsException(String.format("Alert %s already exists for consumer %s",
                request.getReceivedAlert().getId(), request.getConsumer().getId()));
        }
    }
}
