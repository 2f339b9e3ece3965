/*
 * Keeps transport processes in an in-memory Caffeine cache keyed by request id, so later pipeline
 * steps can find a process by id alone. registerTransportProcess installs a synchronizer that
 * rewrites the cache entry, so every later syncResult call both stores the process and restarts
 * its 12-hour write expiry.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the transport processes by id for 12 hours after their last progress.
 */
@Slf4j
@Service
public class TransportProcessManager {

    private final Cache<String, TransportProcess> transportProcesses = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public void registerTransportProcess(TransportProcess transportProcess) {
        transportProcess.logProgress(String.format("Started %s of transport %s by %s", transportProcess.getType(),
            transportProcess.getStartTransportProcessRequest().getTransportId(), transportProcess.getStartTransportProcessRequest().getCreatorUserName()));
        // From here on, each syncResult writes the process under its request id. The first call,
        // just below, is what makes the process visible to getTransportProcess.
        transportProcess.setResultSynchronizer(process -> transportProcesses.put(process.getRequestId(), process));
        transportProcess.syncResult();
    }

    /**
     * Returns empty for an id that was never registered or whose entry has gone 12 hours without a
     * syncResult.
     */
    public Optional<TransportProcess> getTransportProcess(String processId) {
        return Optional.ofNullable(transportProcesses.getIfPresent(processId));
    }
}
