/*
 * Runs batches of PI message polling through two Camel routes, one for regression test message
 * runs and one for recording request root message ids. Each public method wraps its shared inputs
 * in a polling context and sends the list to a direct endpoint, with the context as a header. It
 * then waits for the route to finish. Each route splits the list and polls each element through
 * the piMessagePollingService bean, combining the replies with its own aggregation strategy. A
 * failure on one element is logged and does not stop the remaining elements.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
class PiMessagesPollingPipeline extends RouteBuilder implements PiMessagesPollingPipelineApi {

    static final String PI_TEST_MESSAGES_POLLING_ENTRY_POINT = "direct:pollPiTestMessages";
    static final String PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT = "direct:pollPiMessagesForRecordingRequests";
    static final String PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER = "piTestMessagesPollingContext";
    static final String PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER = "piRecordingRequestPollingContext";
    /**
     * Each route copies the current split element into one of these two headers before calling the
     * service.
     */
    static final String MESSAGE_RUN_HEADER = "messageRun";
    static final String ROOT_AFD_HEADER = "rootAfd";

    private final PiTestMessagesPollingAggregationStrategy piTestMessagesPollingAggregationStrategy;
    private final PiPollingForRecordingRequestsAggregationStrategy piPollingForRecordingRequestsAggregationStrategy;
    private final ProducerTemplate producerTemplate;

    @Override
    public void pollPiTestMessages(
        List<MessageRun> messageRuns,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<TestRunPollingRequest> testRunPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        log.debug("Starting polling of {} PI regression test message groups", messageRuns.size());

        Map<String, Object> headers = new HashMap<>();
        headers.put(
            PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER,
            new PiTestMessagesPollingContext(
                agent,
                integrationObjectPollingRequest,
                testRunPollingRequests,
                pollingHttpClient
            )
        );
        // requestBodyAndHeaders is request-reply, so the caller blocks until the whole split has
        // run; the reply is discarded.
        producerTemplate.requestBodyAndHeaders(
            PI_TEST_MESSAGES_POLLING_ENTRY_POINT,
            messageRuns,
            headers
        );
    }

    @Override
    public void pollPiMessagesForRecordings(
        List<String> rootMessageIds,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        log.debug("Starting polling of {} root message ids", rootMessageIds.size());

        Map<String, Object> headers = new HashMap<>();
        headers.put(
            PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER,
            new PiRecordingRequestPollingContext(
                agent,
                integrationObjectPollingRequest,
                recordingRequestPollingRequests,
                pollingHttpClient
            )
        );
        producerTemplate.requestBodyAndHeaders(
            PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT,
            rootMessageIds,
            headers
        );
    }

    @Override
    public void configure() {

        // The bean is looked up by its default Spring name and method name as strings, so renaming
        // PiMessagePollingService or its methods breaks the route without a compile error. Setting
        // an executor service on a Camel split implies parallel processing on the
        // piMessagesPollingPool. As a result, the service and its shared cache receive concurrent
        // calls within one batch.
        from(PI_TEST_MESSAGES_POLLING_ENTRY_POINT)
            .routeId("piTestMessagesPollingRoute")
            .split(body())
            .synchronous(true)
            .executorService("piMessagesPollingPool")
            .aggregationStrategy(piTestMessagesPollingAggregationStrategy)
            .doTry()
            .setHeader(MESSAGE_RUN_HEADER, simple("${body}"))
            .bean("piMessagePollingService", "pollTestMessageGroup")
            .endDoTry()
            .doCatch(Throwable.class)
            .log(LoggingLevel.WARN, log, "Polling of test message group failed. Cause: ${exception.message}. Stacktrace:\\n ${exception.stacktrace}\"")
            .end()
            .end();

        // Mirrors the test route for recording request root ids, using the recording aggregation
        // strategy and the recording entry method of the service.
        from(PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT)
            .routeId("pollPiMessagesForRecordingRequestsRoute")
            .split(body())
            .synchronous(true)
            .executorService("piMessagesPollingPool")
            .aggregationStrategy(piPollingForRecordingRequestsAggregationStrategy)
            .doTry()
            .setHeader(ROOT_AFD_HEADER, simple("${body}"))
            .bean("piMessagePollingService", "pollMessageGroupForRecordingRequest")
            .endDoTry()
            .doCatch(Throwable.class)
            .log(
                LoggingLevel.WARN,
                log,
                "Polling of message group failed for recording request. Cause: ${exception.message}. Stacktrace:\\n ${exception.stacktrace}\""
            )
            .end()
            .end();
    }
}
