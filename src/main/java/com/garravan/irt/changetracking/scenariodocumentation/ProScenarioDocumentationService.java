/*
 * Builds Process Integration scenario documentation with the same writer as CPI.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

/**
 * Documentation of a Process Integration scenario.
 */
@Slf4j
@Service
public class ProScenarioDocumentationService {

    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(TrackedObject trackedObject, Agent agent) throws IOException {
        log.debug("#buildScenarioDocumentation: {} of {}", trackedObject.getName(), agent.getSystemId());
        // No diagram is passed, so the writer gets a null SVG image.
        return ScenarioDocumentationWriter.write(trackedObject, agent, null);
    }
}
