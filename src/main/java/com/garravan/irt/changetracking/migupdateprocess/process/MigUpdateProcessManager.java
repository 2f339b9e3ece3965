/*
 * Keeps MIG update processes by request id in a Hazelcast map. Changes go through
 * updateCachedMigUpdateProcess, which reads a process, applies a change and writes the process
 * back. updateMigUpdateProcess only changes the object it is given.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.common.model.Agent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the running MIG update processes, by request id, in the cluster's map, so every member
 * sees their progress.
 */
@Slf4j
@Service
public class MigUpdateProcessManager {

    private final IMap<String, MigUpdateProcess> migUpdateProcesses;

    public MigUpdateProcessManager(HazelcastInstance hazelcastInstance) {
        // The map is named "migUpdateProcesses".
        this.migUpdateProcesses = hazelcastInstance.getMap("migUpdateProcesses");
    }

    /**
     * Applies the change to the process of the request, if one is running, and stores it back.
     */
    public void updateCachedMigUpdateProcess(String requestId, BiConsumer<MigUpdateProcess, Agent> migUpdateProcessConsumer, Agent agent) {
        // A null request id or one with no entry does nothing but log.
        MigUpdateProcess migUpdateProcess = requestId != null ? migUpdateProcesses.get(requestId) : null;
        if (migUpdateProcess == null) {
            log.debug("No MIG update process is registered for request {}", requestId);
            return;
        }
        migUpdateProcessConsumer.accept(migUpdateProcess, agent);
        // A Hazelcast get returns a copy, so the change is only kept once the process is put back.
        migUpdateProcesses.put(requestId, migUpdateProcess);
    }

    /**
     * Sets the stage and message on the given object only; nothing is stored unless this runs
     * inside a consumer given to updateCachedMigUpdateProcess.
     */
    public void updateMigUpdateProcess(MigUpdateProcess migUpdateProcess, MigUpdateProcessStage stage, String message) {
        log.info("MIG update {}: {}", migUpdateProcess.getRequestId(), message);
        migUpdateProcess.setStage(stage);
        migUpdateProcess.setMessage(message);
    }
}
