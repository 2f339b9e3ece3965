/*
 * Two direct routes receive the recording requests that were started or stopped per agent, and
 * they only log them.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Takes the started and stopped recording requests of each agent: no component of the agents takes
 * them on, so they are logged. Recording itself runs from
 * the stored recording requests in state STARTED, and stopping removes them.
 */
@Slf4j
@Component
public class RecordingRequestRouter extends RouteBuilder {

    @Override
    public void configure() {

        from("direct:startRecordingRequests").routeId("startRecordingRequestsRoute")
            .process(exchange -> {
                // The body is read as a raw List whose elements are taken to be
                // StartRecordingRequestEntry; each entry logs the ids of its recording requests
                // and its agent's id.
                List<StartRecordingRequestEntry> startRecordingRequests = exchange.getIn().getBody(List.class);
                for (StartRecordingRequestEntry entry : startRecordingRequests) {
                    log.info(
                        "Recording requests {} started on agent {}",
                        entry.getStartRecordingRequestEntryItems().stream().map(item -> item.getRecordingRequest().getId()).toList(),
                        entry.getAgent().getId()
                    );
                }
            });

        from("direct:stopRecordingRequests").routeId("stopRecordingRequestsRoute")
            .process(exchange -> {
                // Each pair holds an agent and the ids of the recording requests stopped on it.
                List<Pair<Agent, List<String>>> stopRecordingRequests = exchange.getIn().getBody(List.class);
                for (Pair<Agent, List<String>> stopRecordingRequest : stopRecordingRequests) {
                    log.info("Recording requests {} stopped on agent {}", stopRecordingRequest.getValue(), stopRecordingRequest.getKey().getId());
                }
            });
    }
}
