/*
 * Starts transport creation as an asynchronous task and lets callers poll its outcome by process
 * id. createTransports puts a result object into an in-memory cache before the task starts, so a
 * poll right after the call already finds it in the in-progress stage. The task then fills that
 * same object. If a transaction is active, the task waits until it commits, so it never runs ahead
 * of the caller's data and never starts on rollback. A result can be read only with the
 * organization that started the process.
 */
package com.garravan.irt.devops.transport.creationprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Creates transports in the background, after the caller's transaction has committed; the result
 * is kept for 12 hours under the process id.
 */
@Slf4j
@Service
public class CreateTransportsProcessService implements CreateTransportsProcessApi {

    private final TransportCreationService transportCreationService;
    /**
     * Each entry is written once, in createTransports, so the expiry counts from the start of a
     * process, not from its completion.
     */
    private final Cache<String, ProcessEntry> processes = Caffeine.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

    public CreateTransportsProcessService(TransportCreationService transportCreationService) {
        this.transportCreationService = transportCreationService;
    }

    /**
     * The organization is kept with the result so that a lookup from another organization is
     * refused.
     */
    private record ProcessEntry(String organizationId, StartTransportsResult result) {
    }

    @Override
    public String createTransports(List<CreateTransportRequest> requests, String organizationId, String userName, String userTechnicalId) {
        String processId = UUID.randomUUID().toString();
        StartTransportsResult result = new StartTransportsResult();
        result.setStage(StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS);
        result.setCreatedTransportIds(new ArrayList<>());
        processes.put(processId, new ProcessEntry(organizationId, result));
        // The Runnable lets the deferred path and the immediate path share one start action.
        // runAsync without an executor uses the common fork-join pool, and the future is not kept,
        // so a failure shows only through the result's stage.
        Runnable creation = () -> CompletableFuture.runAsync(() -> create(requests, organizationId, userName, userTechnicalId, result, processId));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // afterCommit is called only after a successful commit; on rollback the task never
            // starts and the entry stays in progress until it expires.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    creation.run();
                }
            });
        } else {
            creation.run();
        }
        return processId;
    }

    /**
     * The transports go to the target landscape unless a request names its own.
     */
    @Override
    public String createTransportsForReplication(List<CreateTransportRequest> requests, String sourceLandscapeId, String targetLandscapeId,
                                                 String userTechnicalName, String organizationId) {
        requests.stream().filter(request -> request.getLandscapeId() == null).forEach(request -> request.setLandscapeId(targetLandscapeId));
        return createTransports(requests, organizationId, userTechnicalName, userTechnicalName);
    }

    @Override
    public StartTransportsResult getProcessResult(String transportProcessId, String organizationId) {
        ProcessEntry entry = processes.getIfPresent(transportProcessId);
        // A missing, expired or foreign entry gives the same error, so the message does not show
        // whether the id exists for another organization.
        if (entry == null || !entry.organizationId().equals(organizationId)) {
            throw new ApplicationException(String.format("Can't find transports creation process by id %s", transportProcessId));
        }
        return entry.result();
    }

    private void create(List<CreateTransportRequest> requests, String organizationId, String userName, String userTechnicalId,
                        StartTransportsResult result, String processId) {
        try {
            // Requests run in order, and each createTransport call goes through the other bean's
            // transactional proxy as its own transaction. A failure therefore leaves the earlier
            // transports created, with their ids still in the list, while the stage becomes
            // FAILED.
            for (CreateTransportRequest request : requests) {
                Transport transport = transportCreationService.createTransport(request, organizationId, userTechnicalId);
                result.getCreatedTransportIds().add(transport.getId());
            }
            result.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            log.info("Transports {} are created by {}", result.getCreatedTransportIds(), userName);
        } catch (Exception ex) {
            log.error("Transports creation process {} failed", processId, ex);
            result.setStage(StartTransportsResult.Stage.FAILED);
        }
    }
}
