/*
 * Builds CPI scenario documentation through ScenarioDocumentationWriter and passes on the SVG
 * diagram.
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
 * Documentation of a Cloud Integration scenario, with the diagram the user's page drew of it.
 */
@Slf4j
@Service
public class CpiScenarioDocumentationService {

    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(TrackedObject trackedObject, Agent agent, String svgImage,
                                                                                 boolean batchMode) throws IOException {
        // batchMode is only logged and does not change the result.
        log.debug("#buildScenarioDocumentation: {} of {}, batchMode {}", trackedObject.getName(), agent.getSystemId(), batchMode);
        return ScenarioDocumentationWriter.write(trackedObject, agent, svgImage);
    }
}
