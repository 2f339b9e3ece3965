/*
 * Starts each kind of migration process. It validates the request, assigns a random UUID process
 * id, builds a process context and registers it with the migration process manager. It then queues
 * the context on the matching pipeline route with common headers and returns the id at once. The
 * two migration entry points first resolve the target agent, and outside B2B mode the tracked
 * IFlow object, throwing ApplicationException when a lookup returns null. In every entry point
 * registration precedes sending, so the context is registered before the asynchronous route runs.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class MigrationProcessStarter implements MigrationProcessApi {

    /**
     * All collaborators are private final fields injected through the Lombok-generated
     * constructor.
     */
    TrackedObjectDao trackedObjectDao;
    AgentDao agentDao;
    CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    MigrationProcessManager migrationProcessManager;
    ProducerTemplate producerTemplate;

    /**
     * Performs no lookups; the check context goes directly to the migration check route.
     */
    @Override
    public String check(MigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        request.validate();

        // A fresh random UUID is generated on each call, so identical requests start separate
        // processes. It is also the only handle returned to the caller.
        String processId = UUID.randomUUID().toString();
        MigrationCheckProcessContext migrationCheckProcessContext = new MigrationCheckProcessContext(processId, request.getOrganizationId(), request);
        migrationProcessManager.registerMigrationCheckProcessContext(migrationCheckProcessContext);

        Map<String, Object> headers = prepareHeaders(migrationCheckProcessContext);
        // The send is one-way onto a SEDA queue, so this returns once the message is queued,
        // without waiting for the route's result.
        producerTemplate.sendBodyAndHeaders(MigrationProcessPipeline.MIGRATION_CHECK_ROUTE, migrationCheckProcessContext, headers);

        return processId;
    }

    @Override
    public String migratePreparedArchive(MigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        MigrationProcessContext migrationProcessContext = new MigrationProcessContext(processId, request.getOrganizationId(), request);
        // The agent must belong to the request's organization; otherwise the lookup yields null.
        // The exception is thrown before registration, so nothing is registered or queued.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(request.getCpiAgentId(), request.getOrganizationId(), request.isUseBatchSqlSession());
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        migrationProcessContext.setTargetAgent(targetAgent);

        // The package is resolved by technical name on the target agent and stored in the context
        // before registration, for use by the route's beans.
        IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(targetAgent, request.getPackageName());
        migrationProcessContext.setIntegrationPackage(integrationPackage);
        migrationProcessManager.registerMigrationProcessContext(migrationProcessContext);

        Map<String, Object> headers = prepareHeaders(migrationProcessContext);
        // This flag drives the deploy choice inside the migration route's split.
        headers.put("deployIFlow", request.isDeployIFlow());
        producerTemplate.sendBodyAndHeaders(MigrationProcessPipeline.MIGRATION_ROUTE, migrationProcessContext, headers);

        return processId;
    }

    @Override
    public String check(OperationMappingMigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext = new OperationMappingMigrationCheckProcessContext(processId, request.getOrganizationId(), request);
        migrationProcessManager.registerOperationMappingMigrationCheckProcessContext(operationMappingMigrationCheckProcessContext);

        Map<String, Object> headers = prepareHeaders(operationMappingMigrationCheckProcessContext);
        // Selects B2B or standard preparation in the operation mapping check route.
        headers.put("b2bMode", request.isB2bMode());
        producerTemplate.sendBodyAndHeaders(MigrationProcessPipeline.OPERATION_MAPPING_MIGRATION_CHECK_ROUTE, operationMappingMigrationCheckProcessContext, headers);

        return processId;
    }

    @Override
    public String migratePreparedArchive(OperationMappingMigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = new OperationMappingMigrationProcessContext(processId, request.getOrganizationId(), request);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(request.getCpiAgentId(), request.getOrganizationId(), request.isUseBatchSqlSession());
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        operationMappingMigrationProcessContext.setTargetAgent(targetAgent);

        // In B2B mode the context is registered through the B2B registration and no tracked object
        // is looked up. Otherwise the tracked IFlow object must exist in the request's
        // organization.
        if (request.isB2bMode()) {
            migrationProcessManager.registerB2BMigrationProcessContext(operationMappingMigrationProcessContext);
        }
        else {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(request.getIflowTrackedObjectId(), request.getOrganizationId(), request.isUseBatchSqlSession());
            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Can't find IFlow tracked object by id %s", request.getIflowTrackedObjectId()));
            }
            operationMappingMigrationProcessContext.setIflowTrackedObject(iflowTrackedObject);
            migrationProcessManager.registerOperationMappingMigrationProcessContext(operationMappingMigrationProcessContext);
        }

        Map<String, Object> headers = prepareHeaders(operationMappingMigrationProcessContext);
        // Uses the same flag as the registration choice above, so the route branch matches the
        // kind of context that was registered.
        headers.put("b2bMode", request.isB2bMode());
        producerTemplate.sendBodyAndHeaders(MigrationProcessPipeline.OPERATION_MAPPING_MIGRATION_ROUTE, operationMappingMigrationProcessContext, headers);

        return processId;
    }

    /**
     * Builds the headers common to every route. processId comes from the context's request id, and
     * batchMode comes from the request's batch SQL session flag. It returns a new mutable HashMap,
     * so callers can add route-specific flags.
     */
    private Map<String, Object> prepareHeaders(MigrationProcessAbstractContext migrationProcessAbstractContext) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", migrationProcessAbstractContext.getRequestId());
        headers.put("organizationId", migrationProcessAbstractContext.getOrganizationId());
        headers.put("batchMode", migrationProcessAbstractContext.getProcessRequest().isUseBatchSqlSession());
        headers.put("processTitle", migrationProcessAbstractContext.getProcessTitle());
        return headers;
    }
}
