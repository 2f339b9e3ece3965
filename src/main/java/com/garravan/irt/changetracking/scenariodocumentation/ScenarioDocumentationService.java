/*
 * Builds a scenario documentation report for a tracked object and returns the String and
 * ByteArrayOutputStream pair made by a platform-specific builder. The licensed entry point first
 * validates the documentation license end date, then delegates with batch mode off. The main
 * method loads the tracked object with its linked objects and resolves its agent within the
 * organization. It then dispatches on the agent's platform to the PRO or CPI builder. A missing
 * object, a missing agent or any other platform ends in an ApplicationException.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.dto.request.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ScenarioDocumentationService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final ProScenarioDocumentationService proScenarioDocumentationService;
    private final CpiScenarioDocumentationService cpiScenarioDocumentationService;
    private final LicenseService licenseService;

    /**
     * The license check runs before any lookup, so report generation stops there when validation
     * fails. The batch flag passed on is the literal false.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentationIfDocumentationLicenseIsValid(GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest, String organizationId) throws IOException {
        boolean batchMode = false;
        licenseService.validateDocumentationLicenseEndDate(organizationId, true, false);
        return buildScenarioDocumentation(generateScenarioDocumentationReportRequest, organizationId, false);
    }

    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
                                                                                 String organizationId,
                                                                                 boolean batchMode) throws IOException {

        log.debug("#buildScenarioDocumentation(GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest, String organizationId, boolean batchMode): {}, {}. {}", generateScenarioDocumentationReportRequest, organizationId, batchMode);

        // The object is loaded with its linked objects, using default initialization parameters
        // from an empty builder.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(
                generateScenarioDocumentationReportRequest.getTrackedObjectId(),
                organizationId,
                TrackedObjectInitializationParameters.builder().build(),
                batchMode
        );

        // A null result becomes an ApplicationException that carries the requested id.
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", generateScenarioDocumentationReportRequest.getTrackedObjectId()));
        }

        // The agent id comes from the tracked object, not the request. The lookup is limited to
        // the caller's organization.
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", trackedObject.getAgentId()));
        }

        // PRO is checked first. Only the CPI builder also receives the request's SVG image and the
        // batch flag.
        if (agent.getPlatform().equals(Platform.PRO)) {
            return proScenarioDocumentationService.buildScenarioDocumentation(trackedObject, agent);
        }
        if (agent.getPlatform().equals(Platform.CPI)) {
            return cpiScenarioDocumentationService.buildScenarioDocumentation(
                    trackedObject,
                    agent,
                    generateScenarioDocumentationReportRequest.getSvgImage(),
                    batchMode
            );
        }
        // Reached for every platform other than PRO and CPI.
        throw new ApplicationException("Documentation can be generated only for PRO and CPI agents.");
    }
}
