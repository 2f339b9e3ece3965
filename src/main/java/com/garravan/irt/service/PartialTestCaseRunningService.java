/*
 * Removes queued message groups from the cluster-wide map "testMessageGroupDataQueue", which
 * Hazelcast shares between nodes and which is keyed by agent id. The map is walked key by key, and
 * each agent's list is read, shortened and put back inside
 * HazelcastUtils.processSynchronizedCallbackWithHazelcastMap, which takes the 5-minute time limit
 * and the lock-timeout and interruption messages. A group is removed when its test run id is among
 * the given test runs.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the shared queue of message groups waiting to be sent, "testMessageGroupDataQueue" (agent
 * id to its queued groups).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartialTestCaseRunningService {

    /**
     * Gives access to the shared map on every call; no map reference is held between calls.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Removes the queued groups of the given test runs from every agent's queue, so they are not
     * sent.
     */
    public void cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId) {
        // Only the number of test runs is logged, not their ids.
        log.debug("#cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId): {}, {}", testRuns.size(), organizationId);
        // A set makes each lookup in removeIf cheap; duplicate test runs collapse into one id.
        Set<String> testRunIds = new HashSet<>(Utils.getValuesList(testRuns, TestRun::getId));

        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        // Each agent key is handled on its own, so a failure to lock one key concerns that agent's
        // list only.
        for (String agentId : testMessageGroupDataQueue.keySet()) {
            HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                testMessageGroupDataQueue,
                agentId,
                (testMessageGroupDataList, synchronizedMap) -> {
                    // removeIf returns true only when at least one group was removed, so an
                    // unchanged list is never written back. An agent whose entry has no list is
                    // skipped.
                    if (testMessageGroupDataList != null && testMessageGroupDataList.removeIf(data -> testRunIds.contains(data.getTestRunId()))) {
                        // A value read from an IMap is a copy, so the shortened list is put back.
                        synchronizedMap.put(agentId, testMessageGroupDataList);
                    }
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for testMessageGroupDataQueue key %s while cleaning it by test runs. Time elapsed.", agentId),
                String.format("Interrupted exception occurred while cleaning testMessageGroupDataQueue. agentId: %s.", agentId)
            );
        }
    }
}
