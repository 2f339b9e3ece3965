/*
 * Keeps an in-memory registry of migration process contexts keyed by request id; each entry
 * expires twelve hours after it was written. The register methods are package-private and
 * synchronized, so a uniqueness check and the insert that follows it cannot interleave with
 * another registration. Full migrations, operation-mapping migrations and B2B migrations are
 * checked against unfinished contexts before being stored; check-only contexts are stored without
 * a check. The public getters read the cache without locking and throw when an id is absent or has
 * expired.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class MigrationProcessManager {

    /**
     * FastDateFormat is thread-safe, so one shared instance formats every start trace; Z prints
     * the numeric zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, MigrationProcessAbstractContext> migrationProcessAbstractContextCache;

    public MigrationProcessManager() {
        // Reads do not extend the lifetime, so a context vanishes twelve hours after its last put
        // even if the process is still running. After that, getters throw for it and uniqueness
        // checks no longer see it.
        this.migrationProcessAbstractContextCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    synchronized void registerMigrationCheckProcessContext(MigrationCheckProcessContext context) {
        registerMigrationProcessAbstractContext(context);
    }

    /**
     * Only iflows that are not excluded are reserved, so an excluded iflow does not block another
     * request that migrates it.
     */
    synchronized void registerMigrationProcessContext(MigrationProcessContext context) {
        MigrationRequest migrationRequest = context.getMigrationRequest();
        List<String> iflowTechnicalNames = getIflowTechnicalNamesFromMigrationRequest(migrationRequest);

        // The check runs before the put within the same lock, so two concurrent requests for one
        // iflow cannot both pass.
        requireThatMigrationProcessAbstractContextIsUnique(iflowTechnicalNames, migrationRequest.getCpiAgentId());

        registerMigrationProcessAbstractContext(context);
    }

    synchronized void registerOperationMappingMigrationCheckProcessContext(OperationMappingMigrationCheckProcessContext context) {
        registerMigrationProcessAbstractContext(context);
    }

    /**
     * This registration reserves the tracked iflow's name, while the B2B variant below reserves
     * the iflow name from its request; both are checked against the target agent id.
     */
    synchronized void registerOperationMappingMigrationProcessContext(OperationMappingMigrationProcessContext context) {
        requireThatMigrationProcessAbstractContextIsUnique(
            Collections.singletonList(context.getIflowTrackedObject().getName()),
            context.getTargetAgent().getId()
        );

        registerMigrationProcessAbstractContext(context);
    }

    synchronized void registerB2BMigrationProcessContext(OperationMappingMigrationProcessContext context) {
        requireThatMigrationProcessAbstractContextIsUnique(
            Collections.singletonList(context.getOperationMappingMigrationRequest().getIflowName()),
            context.getTargetAgent().getId()
        );

        registerMigrationProcessAbstractContext(context);
    }

    /**
     * The cast throws ClassCastException if the id belongs to a different context type.
     */
    public MigrationProcessContext getMigrationProcessContext(String processId) {
        return (MigrationProcessContext) getMigrationProcessAbstractContext(processId);
    }

    public OperationMappingMigrationProcessContext getOperationMappingMigrationProcessContext(String processId) {
        return (OperationMappingMigrationProcessContext) getMigrationProcessAbstractContext(processId);
    }

    public MigrationProcessAbstractContext getMigrationProcessAbstractContext(String processId) {
        MigrationProcessAbstractContext migrationProcessContext = migrationProcessAbstractContextCache.getIfPresent(processId);
        if (migrationProcessContext == null) {
            // Covers both ids that were never registered and contexts evicted by expiry.
            throw new ApplicationException(String.format("MigrationProcessAbstractContext with processId %s is null", processId));
        }
        return migrationProcessContext;
    }

    private void registerMigrationProcessAbstractContext(MigrationProcessAbstractContext context) {
        // The start trace is written before the put. A context with an already registered request
        // id replaces the previous entry.
        context.logProgress(
            String.format(
                "Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                context.getProcessRequest().getCurrentUserName(),
                context.getProcessRequest().getCurrentUserTechnicalId()
            )
        );

        migrationProcessAbstractContextCache.put(context.getRequestId(), context);
    }

    /**
     * Only unfinished full-migration and operation-mapping contexts can conflict. A full migration
     * conflicts on a shared iflow name for any agent, and an operation-mapping context only when
     * the agent ids are equal. Example: with unfinished operation mapping X on agent A,
     * registering X for agent B passes and for agent A throws.
     */
    private void requireThatMigrationProcessAbstractContextIsUnique(List<String> iflowTechnicalNames,
                                                                    String cpiAgentId) {
        for (MigrationProcessAbstractContext migrationProcessAbstractContext : migrationProcessAbstractContextCache.asMap().values()) {
            if (migrationProcessAbstractContext instanceof MigrationProcessContext) {
                MigrationProcessContext migrationProcessContext = (MigrationProcessContext) migrationProcessAbstractContext;
                if (migrationProcessContext.isFinished()) {
                    continue;
                }
                List<String> iflowTechnicalNamesFromNotFinishedMigrationRequest = getIflowTechnicalNamesFromMigrationRequest(migrationProcessContext.getMigrationRequest());
                for (String iflowTechnicalNameFromNotFinishedMigrationRequest : iflowTechnicalNamesFromNotFinishedMigrationRequest) {
                    if (iflowTechnicalNames.contains(iflowTechnicalNameFromNotFinishedMigrationRequest)) {
                        throw new ApplicationException(
                            String.format(
                                "Can't register a new migration process because IFlow %s already has active process",
                                iflowTechnicalNameFromNotFinishedMigrationRequest
                            )
                        );
                    }
                }
            } else if (migrationProcessAbstractContext instanceof OperationMappingMigrationProcessContext) {
                OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = (OperationMappingMigrationProcessContext) migrationProcessAbstractContext;
                if (!operationMappingMigrationProcessContext.isFinished()) {
                    // cpiAgentId must not be null here, or equals throws as soon as an unfinished
                    // operation-mapping context exists.
                    if (cpiAgentId.equals(operationMappingMigrationProcessContext.getTargetAgent().getId())) {
                        if (iflowTechnicalNames.contains(operationMappingMigrationProcessContext.getIflowTrackedObject().getName())) {
                            throw new ApplicationException(
                                String.format(
                                    "Can't register a new operation mapping migration process because IFlow %s already has active process",
                                    operationMappingMigrationProcessContext.getIflowTrackedObject().getName()
                                )
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: a request with iflows F1 (excluded) and F2 yields [F2], preserving the request's
     * order.
     */
    private List<String> getIflowTechnicalNamesFromMigrationRequest(MigrationRequest migrationRequest) {
        return migrationRequest.getIflowDataList().stream()
            .filter(iFlowData -> !iFlowData.getIflowMigrationData().isExcluded())
            .map(iFlowData -> iFlowData.getIflowMigrationData().getIflowTechnicalName())
            .collect(Collectors.toList());
    }
}
