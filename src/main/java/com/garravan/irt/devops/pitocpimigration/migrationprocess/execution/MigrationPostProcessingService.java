/*
 * Builds the synchronization request sent after an upload, and handles the finished event that
 * comes back. The prepare methods gather what the later steps need into
 * MigrationPostProcessingData: the process id, the target agent, the migrated iFlow names and the
 * CPI resources. They put this data, together with the post-processing route as destination, into
 * the headers of a synchronization of the agent's CPI iFlows. When the event arrives, the data is
 * taken back out of its headers and passed as body through the post-processing steps. Each step
 * logs into the context found again by process id and returns the data.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * After the upload the target agent's iFlows are synchronized; the synchronization's finished
 * event brings the migration back to the post-processing route, which checks that every migrated
 * iFlow is now a tracked object of the target agent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationPostProcessingService {

    /**
     * Destination written into the finished event; purgeWhenStopping makes the seda queue drop
     * waiting events when the route stops.
     */
    public static final String MIGRATION_POST_PROCESSING_ROUTE = "seda:migrationPostProcessing?purgeWhenStopping=true";

    private final MigrationProcessManager migrationProcessManager;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The check process id in the request must name a MigrationCheckProcessContext, or the cast
     * fails. The prefixes, options and CPI resources come from that check; the process id, agent
     * and migrated names come from this migration.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForMigrationProcessContext(@Body MigrationProcessContext context) {
        MigrationCheckProcessContext checkContext = (MigrationCheckProcessContext) migrationProcessManager.getMigrationProcessAbstractContext(
            context.getMigrationRequest().getCheckProcessId());
        MigrationPostProcessingData postProcessingData = new MigrationPostProcessingData();
        postProcessingData.setProcessId(context.getRequestId());
        // The target agent must already be set on the context.
        postProcessingData.setCpiAgentId(context.getTargetAgent().getId());
        postProcessingData.setPiIntegrationObjectId(checkContext.getMigrationCheckRequest().getPiIntegrationObjectId());
        postProcessingData.setIflowTechnicalNamePrefix(checkContext.getMigrationCheckRequest().getIflowTechnicalNamePrefix());
        postProcessingData.setIflowDisplayedNamePrefix(checkContext.getMigrationCheckRequest().getIflowDisplayedNamePrefix());
        postProcessingData.setMigrationOptions(checkContext.getMigrationCheckRequest().getMigrationOptions());
        postProcessingData.setCpiResources(checkContext.getMigrationPreview().getCpiResources());
        postProcessingData.setMigratedBy(context.getMigrationRequest().getCurrentUserName());
        // The migration time is taken when the request is prepared, not when the synchronization
        // finishes.
        postProcessingData.setMigratedAt(new Date());
        // Only iFlows whose upload returned are listed, each as an IFlowData built from its
        // technical name.
        context.getMigratedIflows().forEach(name -> postProcessingData.getIflowDataList().add(new MigrationPostProcessingData.IFlowData(name)));

        return synchronizationRequest(context, postProcessingData);
    }

    private CttSynchronizationRequest synchronizationRequest(MigrationProcessAbstractContext context, MigrationPostProcessingData postProcessingData) {
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        synchronizationRequest.setAgentId(postProcessingData.getCpiAgentId());
        // Only CPI iFlows of the target agent are synchronized.
        synchronizationRequest.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        // These three headers travel with the synchronization and come back in its finished event:
        // where to send it, the data for the post-processing steps and the process id.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), MIGRATION_POST_PROCESSING_ROUTE);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name(), postProcessingData);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(), context.getRequestId());
        // Logged on the migration's own context before the request is returned to the route.
        context.logProgress("Synchronizing the target agent");
        return synchronizationRequest;
    }

    /**
     * After an operation mapping migration only the target iFlow is synchronized again.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForOperationMappingMigrationProcessContext(@Body OperationMappingMigrationProcessContext context) {
        // Unlike the scenario migration, no ICO id, name prefixes or options are set; the single
        // iFlow comes from the context's tracked object.
        MigrationPostProcessingData postProcessingData = new MigrationPostProcessingData();
        postProcessingData.setProcessId(context.getRequestId());
        postProcessingData.setCpiAgentId(context.getTargetAgent().getId());
        postProcessingData.setMigratedBy(context.getOperationMappingMigrationRequest().getCurrentUserName());
        postProcessingData.setMigratedAt(new Date());
        postProcessingData.getIflowDataList().add(new MigrationPostProcessingData.IFlowData(context.getIflowTrackedObject().getName()));
        // The request's archive name is the id of its operation mapping check context, whose
        // preview supplies the CPI resources. Any other kind of context makes the cast fail.
        postProcessingData.setCpiResources(((OperationMappingMigrationCheckProcessContext) migrationProcessManager.getMigrationProcessAbstractContext(
            context.getOperationMappingMigrationRequest().getArchiveName())).getOperationMappingMigrationPreview().getCpiResources());
        return synchronizationRequest(context, postProcessingData);
    }

    public CttSynchronizationRequest preparePostSynchronizationRequestForB2BMigrationProcessContext(@Body OperationMappingMigrationProcessContext context) {
        // Always throws, so a route that reaches this step ends with this ApplicationException.
        throw new ApplicationException("B2B migration of operation mappings is not supported");
    }

    public MigrationPostProcessingData fetchMigrationPostProcessingDataFromSynchronizationEvent(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent event) {
        // The value stored under this header by synchronizationRequest is a
        // MigrationPostProcessingData, which the cast restores.
        return (MigrationPostProcessingData) event.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name());
    }

    /**
     * Every migrated iFlow must now be tracked for the target agent; a missing one is reported in
     * the process log.
     */
    public MigrationPostProcessingData postProcessIFlowIntegrationObjectAfterMigration(@Body MigrationPostProcessingData data,
                                                                                      @Header("organizationId") String organizationId) {
        // The context is found once by the process id carried in the data, and it receives one log
        // line per iFlow.
        MigrationProcessAbstractContext context = migrationProcessManager.getMigrationProcessAbstractContext(data.getProcessId());
        for (MigrationPostProcessingData.IFlowData iflowData : data.getIflowDataList()) {
            // Searches in the organization from the header, for the target agent, the exact
            // technical name and the CPI iFlow type. isLastObjects is set, and the version of the
            // first hit is the one reported.
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(data.getCpiAgentId());
            criteria.setObjectNames(List.of(iflowData.getIflowTechnicalName()));
            criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
            criteria.setIsLastObjects(true);
            List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(criteria);
            // A missing iFlow is only logged and does not fail the process. For example, a hit of
            // version 1.0.3 for PI_Orders logs iFlow PI_Orders is synchronized (version 1.0.3).
            context.logProgress(iflows.isEmpty()
                ? String.format("iFlow %s is not synchronized yet", iflowData.getIflowTechnicalName())
                : String.format("iFlow %s is synchronized (version %s)", iflowData.getIflowTechnicalName(), iflows.get(0).getVersion()));
        }
        // The data goes on unchanged to the next step.
        return data;
    }

    /**
     * B2B migration items are made only by B2B migrations, which this migration is not.
     */
    public MigrationPostProcessingData postProcessB2BMigrationItemsAfterMigration(@Body MigrationPostProcessingData data) {
        // Returns the data untouched.
        return data;
    }

    /**
     * The resources of the check that took the payload of a shared artifact of the CPI agent.
     */
    public MigrationPostProcessingData postProcessSharedResources(@Body MigrationPostProcessingData data) {
        // Counts the resources that reference a shared object and are set to
        // REUSE_SHARED_ARTIFACT. For example, four resources of which two qualify log 2 shared
        // resource(s) are used as they are.
        long reused = data.getCpiResources().stream()
            .filter(cpiResource -> cpiResource.getSharedObject() != null && cpiResource.getMode() == CpiResource.Mode.REUSE_SHARED_ARTIFACT).count();
        // Nothing is logged when no resource is reused.
        if (reused > 0) {
            migrationProcessManager.getMigrationProcessAbstractContext(data.getProcessId())
                .logProgress(String.format("%d shared resource(s) are used as they are", reused));
        }
        return data;
    }
}
