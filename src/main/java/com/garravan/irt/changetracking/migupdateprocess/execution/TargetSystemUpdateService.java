/*
 * Handles a synchronization-finished event, received as a Camel body with agentId, requestId and
 * organizationId headers, by pushing a full MIG field selection to the target system. The entry
 * method reads the MIG name from the event and loads the agent. It moves the cached MIG update
 * process for the request id to the MODEL_UPDATE stage with an info message. It then calls
 * performMigUpdate, which fetches the MIG tracked object and picks the client call by its status.
 * The stage update is issued before any remote call is made.
 */
package com.garravan.irt.changetracking.migupdateprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.TrackedObjectRetriever;
import com.garravan.irt.changetracking.migupdateprocess.process.MigUpdateProcessManager;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TargetSystemUpdateService {

    /**
     * Compared case-insensitively with the object's MIG status, so "ACTIVE" and "active" also take
     * the draft path.
     */
    private static final String ACTIVE = "Active";

    private final TrackedObjectRetriever trackedObjectRetriever;
    private final RequestContextCreationService requestContextCreationService;
    private final MigClient migClient;
    private final MigUpdateProcessManager migUpdateProcessManager;
    private final AgentDao agentDao;

    public void performMigUpdateToTargetSystem(@Body SynchronizationFinishedEvent synchronizationFinishedEvent, @Header("agentId") String agentId,
                                               @Header("requestId") String requestId, @Header("organizationId") String organizationId) {

        log.debug(
                "#performMigUpdateToTargetSystem: synchronizationFinishedEvent={}, agentId={}, requestId={}, organizationId={}",
                synchronizationFinishedEvent, agentId, requestId, organizationId
        );
        // Every lookup in this flow runs outside batch mode.
        boolean batchMode = false;
        // The MIG name is read from the event's header map under the enum constant's name. The
        // cast requires that value to be a String.
        String trackedObjectName = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name());
        Agent agent = agentDao.getById(agentId, batchMode);
        // The consumer receives the cached process and an agent. Its message joins the process's
        // displayed name with the agent's system id, for example "object with name 'X' in target
        // system Y".
        BiConsumer<MigUpdateProcess, Agent> migUpdateProcessConsumer = (migUpdateProcess, targetAgent) -> {
            String modelUpdateInfoMsg = String.format(
                    "Proceed to activate all fields of object with name '%s' in target system %s",
                    migUpdateProcess.getDisplayedName(),
                    targetAgent.getSystemId()
            );
            migUpdateProcessManager.updateMigUpdateProcess(
                    migUpdateProcess,
                    MigUpdateProcessStage.MODEL_UPDATE,
                    modelUpdateInfoMsg
            );
        };
        // The agent loaded above is handed to the manager for the consumer, and the same agent is
        // the system updated below.
        migUpdateProcessManager.updateCachedMigUpdateProcess(requestId,
            migUpdateProcessConsumer,
            agent);
        performMigUpdate(trackedObjectName, agent, organizationId, batchMode);
    }

    private void performMigUpdate(String trackedObjectName, Agent agent, String organizationId, boolean batchMode) {
        log.debug(
            "#performMigUpdateToTargetSystem: trackedObjectName={}, agent={}, organizationId={}, batchMode={}",
            trackedObjectName, agent, organizationId, batchMode
        );
        // Throws ApplicationException when no current MIG with that name exists for the agent, so
        // neither client call is made.
        TrackedObject trackedObjectToEnableAllFields = trackedObjectRetriever.findOneByCriteriaIfExists(trackedObjectName, agent.getId(), organizationId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // For an Active MIG, a new draft with every segment and field selected is created from the
        // object's name and external version id. For any other status, including null, all
        // segments and fields are saved against that external version id.
        if (ACTIVE.equalsIgnoreCase(trackedObjectToEnableAllFields.getDeserializedAdditionalData().getMigStatus())) {
            migClient.createDraftWithAllSegmentsAndFieldsSelected(
                requestContext,
                trackedObjectToEnableAllFields.getName(),
                trackedObjectToEnableAllFields.getExternalVersionId()
            );
        } else {
            migClient.saveAllSegmentsAndFields(requestContext, trackedObjectToEnableAllFields.getExternalVersionId());
        }
    }
}
