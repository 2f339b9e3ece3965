/*
 * Reports how far each organization's regression testing has progressed, by reading live shared
 * state: the polling cache, Hazelcast queues of serialized Camel exchanges, Hazelcast
 * idempotent-repository maps, and a hit counter. "Scheduled" figures come from queue contents.
 * "Scheduled or in progress" figures come from the idempotent repositories or the counter. "In
 * progress" is the first minus the second. Queue entries are rebuilt into exchanges so their
 * organizationId and testRunId headers can be read. Shared accumulator and combiner helpers fold
 * the counts into HashMaps, so parallel streams can merge their partial results.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.routes.MessageComparisonRouter;
import com.garravan.irt.framework.util.KeyHitCounter;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultExchange;
import org.apache.camel.support.DefaultExchangeHolder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProgressInformationService {

    private final IntegrationObjectPollingCache integrationObjectPollingCache;
    private final HazelcastInstance hazelcastInstance;
    private final CamelContext camelContext;
    /**
     * Each counter key is split on "|", with the test run id at index 1, and is matched to an
     * organization by suffix. Only the number of keys per test run is used; the Long values in the
     * snapshot are ignored.
     */
    private final KeyHitCounter testMessageSendingCounter;

    public ProgressInformationService(IntegrationObjectPollingCache integrationObjectPollingCache,
                                      HazelcastInstance hazelcastInstance,
                                      CamelContext camelContext,
                                      @Qualifier("testMessageSendingCounter") KeyHitCounter testMessageSendingCounter) {
        this.hazelcastInstance = hazelcastInstance;
        this.camelContext = camelContext;
        this.integrationObjectPollingCache = integrationObjectPollingCache;
        this.testMessageSendingCounter = testMessageSendingCounter;
    }

    /**
     * A whole integration-object request marked finished is skipped. Inside an unfinished one,
     * only unfinished test-run requests of this organization contribute their entity id.
     */
    public Set<String> getTestRunIdsBeingPolledRightNow(String organizationId) {
        Set<String> testRunIdsBeingPolledRightNow = new HashSet<>();
        for (IntegrationObjectPollingRequest integrationObjectPollingRequest : integrationObjectPollingCache.values()) {
            if (integrationObjectPollingRequest.isFinished()) {
                continue;
            }
            // The loop runs over a copy, so later additions to or removals from the request's own
            // list do not affect this iteration.
            List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getTestRunPollingRequests());
            for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
                // A null organizationId argument throws here, but only once an unfinished request
                // is reached. A test run with a null organization id simply does not match.
                if (!testRunPollingRequest.isFinished() && organizationId.equals(testRunPollingRequest.getTestRun().getOrganizationId())) {
                    testRunIdsBeingPolledRightNow.add(testRunPollingRequest.getEntityId());
                }
            }
        }
        return testRunIdsBeingPolledRightNow;
    }

    /**
     * Returns the subset of the given template run ids that have at least one unfinished, polled
     * test run in this organization. A null or empty input returns a new empty set without
     * scanning the cache.
     */
    public Set<String> filterTestingTemplateRunIdsWhichHaveTestRunsBeingPolledRightNow(Set<String> testingTemplateRunIds, String organizationId) {
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return new HashSet<>();
        }
        Set<String> testingTemplateRunIdsBeingPolledRightNow = new HashSet<>();
        for (IntegrationObjectPollingRequest integrationObjectPollingRequest : integrationObjectPollingCache.values()) {
            if (integrationObjectPollingRequest.isFinished()) {
                continue;
            }
            List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getTestRunPollingRequests());
            for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
                if (!testRunPollingRequest.isFinished() &&
                    organizationId.equals(testRunPollingRequest.getTestRun().getOrganizationId()) &&
                    testingTemplateRunIds.contains(testRunPollingRequest.getTestRun().getTestingTemplateRunId())
                ) {
                    testingTemplateRunIdsBeingPolledRightNow.add(testRunPollingRequest.getTestRun().getTestingTemplateRunId());
                }
            }
        }
        return testingTemplateRunIdsBeingPolledRightNow;
    }

    /**
     * Counts queued send messages per test run. For example, queued exchanges for this
     * organization with testRunId r1, r1 and r2 give {r1=2, r2=1}. The three-argument collect
     * gives each parallel worker its own HashMap, and the combiner merges them.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(String organizationId) {
        return hazelcastInstance.<DefaultExchangeHolder>getQueue("testing/sendRegressionTestMessage")
            .parallelStream()
            .map(createFunctionToMapExchangeHolderToExchange())
            .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
            .collect(
                HashMap::new,
                createAccumulatorForCollectingResultsStatisticFromExchange(),
                createCombinerForCollectingResultsStatistics()
            );
    }

    /**
     * Subtracts the queued count from the counter's count for each test run. For example, a
     * counter count of 5 and a queue count of 2 for r1 gives r1=3. Results of zero or less are
     * dropped. A test run present only in the queue never appears, because the loop iterates the
     * counter map.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveMessagesCurrentlyInSendingWithMessagesCount(String organizationId) {
        Map<String, Integer> scheduledTestRunIdsWithMessagesCount = getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(organizationId);
        Map<String, Integer> scheduledAndInProgressItems = getTestRunIdsWhichHaveMessagesScheduledForSendingOrCurrentlyInSendingWithMessagesCount(organizationId);

        Map<String, Integer> inProgressItems = new HashMap<>();

        scheduledAndInProgressItems.forEach((testRunId, countOfScheduledAndInProgressMessages) -> {
                int inProgressCount = countOfScheduledAndInProgressMessages - scheduledTestRunIdsWithMessagesCount.getOrDefault(testRunId, 0);
                if (inProgressCount > 0) {
                    inProgressItems.put(testRunId, inProgressCount);
                }
            }
        );

        return inProgressItems;
    }

    /**
     * A key such as a|r1|orgA, when organizationId is orgA, adds 1 to r1. A matching key with no
     * "|" throws ArrayIndexOutOfBoundsException in the accumulator.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveMessagesScheduledForSendingOrCurrentlyInSendingWithMessagesCount(String organizationId) {
        return testMessageSendingCounter.snapshot().entrySet().stream()
            .filter(entry -> entry.getKey().endsWith(organizationId))
            .collect(
                HashMap::new,
                createAccumulatorForCollectingResultStatisticsFromCounterEntry(),
                createCombinerForCollectingResultsStatistics()
            );
    }

    /**
     * Collects the distinct testRunId header values of queued comparison exchanges for this
     * organization.
     */
    public Set<String> getTestRunIdsWhichHaveResultsScheduledForComparison(String organizationId) {
        return hazelcastInstance.<DefaultExchangeHolder>getQueue("testing/compareTestingResult")
            .parallelStream()
            .map(createFunctionToMapExchangeHolderToExchange())
            .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
            .map(exchange -> (String) exchange.getIn().getHeader("testRunId"))
            .collect(Collectors.toSet());
    }

    /**
     * Reads the same comparison queue as the method above, but counts exchanges per test run
     * instead of collecting distinct ids.
     */
    public Map<String, Integer> getTestRunIdWhichHaveResultsScheduledForComparisonWithResultsCount(String organizationId) {
        return hazelcastInstance.<DefaultExchangeHolder>getQueue("testing/compareTestingResult")
            .parallelStream()
            .map(createFunctionToMapExchangeHolderToExchange())
            .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
            .collect(
                HashMap::new,
                createAccumulatorForCollectingResultsStatisticFromExchange(),
                createCombinerForCollectingResultsStatistics()
            );
    }

    /**
     * SetUtils.difference returns a view of the repository ids minus the queued ids, that is, test
     * runs whose comparison has been claimed but is no longer waiting in the queue.
     */
    public Set<String> getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparison(String organizationId) {
        return SetUtils.difference(
            getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparison(organizationId),
            getTestRunIdsWhichHaveResultsScheduledForComparison(organizationId)
        );
    }

    /**
     * Uses the same subtraction as the sending variant. For example, 4 repository keys and 1
     * queued exchange for r1 give r1=3, and non-positive results are left out.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparisonWithResultsCount(String organizationId) {
        Map<String, Integer> scheduledTestRunIdsWithResultsCount = getTestRunIdWhichHaveResultsScheduledForComparisonWithResultsCount(organizationId);
        Map<String, Integer> scheduledAndInProgressItems = getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparisonWithResultsCount(organizationId);

        Map<String, Integer> inProgressItems = new HashMap<>();

        scheduledAndInProgressItems.forEach((testRunId, countOfScheduledAndInProgressTestRunResults) -> {
                int inProgressCount = countOfScheduledAndInProgressTestRunResults - scheduledTestRunIdsWithResultsCount.getOrDefault(testRunId, 0);
                if (inProgressCount > 0) {
                    inProgressItems.put(testRunId, inProgressCount);
                }
            }
        );

        return inProgressItems;
    }

    /**
     * In comparison repository keys, the test run id is the second "|"-separated part.
     */
    public Set<String> getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparison(String organizationId) {
        return hazelcastInstance.<String, Object>getMap(MessageComparisonRouter.COMPARISON_IDEMPOTENT_REPOSITORY).keySet()
           .stream()
           .filter(key -> key.endsWith(organizationId))
           .map(key -> key.split("\\|")[1])
           .collect(Collectors.toSet());
    }

    /**
     * Each matching repository key adds 1 to the count for its test run id, which is taken from
     * index 1.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparisonWithResultsCount(String organizationId) {
        return hazelcastInstance.<String, Object>getMap(MessageComparisonRouter.COMPARISON_IDEMPOTENT_REPOSITORY).keySet()
            .stream()
            .filter(key -> key.endsWith(organizationId))
            .map(key -> key.split("\\|"))
            .collect(
                HashMap::new,
                createAccumulatorForCollectingResultStatisticsFromIdempotentRepositoryKey(),
                createCombinerForCollectingResultsStatistics()
            );
    }

    /**
     * Collects the distinct testRunId header values of queued report-generation exchanges for this
     * organization.
     */
    public Set<String> getTestRunIdsWhichAreScheduledForReportGeneration(String organizationId) {
        return hazelcastInstance.<DefaultExchangeHolder>getQueue("testing/testRunsPreparedForReportGeneration")
            .parallelStream()
            .map(createFunctionToMapExchangeHolderToExchange())
            .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
            .map(exchange -> (String) exchange.getIn().getHeader("testRunId"))
            .collect(Collectors.toSet());
    }

    /**
     * Like the comparison variant, this returns a view of the repository ids that are no longer
     * present in the report-generation queue.
     */
    public Set<String> getTestRunIdsWhichCurrentlyInProgressWithReportGeneration(String organizationId) {
        return SetUtils.difference(
            getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(organizationId),
            getTestRunIdsWhichAreScheduledForReportGeneration(organizationId)
        );
    }

    /**
     * Unlike comparison keys, report-generation repository keys carry the test run id in the first
     * part, at index 0.
     */
    public Set<String> getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(String organizationId) {
        return hazelcastInstance.<String, Object>getMap("testCaseReportGenerationIdempotentRepository").keySet()
            .stream()
            .filter(key -> key.endsWith(organizationId))
            .map(key -> key.split("\\|")[0])
            .collect(Collectors.toSet());
    }

    /**
     * The queue element type is erased to Object, so each element is cast to
     * DefaultExchangeHolder. It is then unmarshalled into a fresh DefaultExchange bound to the
     * CamelContext, which restores the held message so its headers can be read.
     */
    private Function<? super Object, ? extends Exchange> createFunctionToMapExchangeHolderToExchange() {
        return exchangeHolderObj -> {
            DefaultExchangeHolder exchangeHolder = (DefaultExchangeHolder) exchangeHolderObj;
            Exchange exchange = new DefaultExchange(camelContext);
            DefaultExchangeHolder.unmarshal(exchange, exchangeHolder);
            return exchange;
        };
    }

    /**
     * An exchange without a testRunId header is counted under the null key, which HashMap accepts.
     */
    private BiConsumer<HashMap<String, Integer>, ? super Exchange> createAccumulatorForCollectingResultsStatisticFromExchange() {
        return (testRunIdToCountOfTestingResultsMap, exchange) -> {
            String testRunId = (String) exchange.getIn().getHeader("testRunId");

            Integer testRunResultsCount = testRunIdToCountOfTestingResultsMap.getOrDefault(testRunId, 0);
            testRunIdToCountOfTestingResultsMap.put(testRunId, testRunResultsCount + 1);
        };
    }

    /**
     * Expects keys already split on "|" and counts occurrences of the part at index 1.
     */
    private BiConsumer<HashMap<String, Integer>, String[]> createAccumulatorForCollectingResultStatisticsFromIdempotentRepositoryKey() {
        return (testRunIdToCountOfTestingResultsMap, keyParts) -> {
            String testRunId = keyParts[1];
            Integer itemsCount = testRunIdToCountOfTestingResultsMap.getOrDefault(testRunId, 0);
            testRunIdToCountOfTestingResultsMap.put(testRunId, itemsCount + 1);
        };
    }

    /**
     * Adds 1 per counter entry rather than the entry's Long value, so the result is a number of
     * keys per test run.
     */
    private BiConsumer<HashMap<String, Integer>, Map.Entry<String, Long>> createAccumulatorForCollectingResultStatisticsFromCounterEntry() {
        return (testRunIdToCountOfItemsMap, entry) -> {
            String testRunId = entry.getKey().split("\\|")[1];
            Integer itemsCount = testRunIdToCountOfItemsMap.getOrDefault(testRunId, 0);
            testRunIdToCountOfItemsMap.put(testRunId, itemsCount + 1);
        };
    }

    /**
     * Adds part2's counts into part1. For example, part1 {r1=2} and part2 {r1=1, r2=4} give part1
     * {r1=3, r2=4}. Collect calls this only to merge results from parallel workers.
     */
    private BiConsumer<HashMap<String, Integer>, HashMap<String, Integer>> createCombinerForCollectingResultsStatistics() {
        return (part1, part2) -> {
            part2.forEach((testRunId, countFromPart2) -> {
                Integer countFromPart1 = part1.getOrDefault(testRunId, 0);
                part1.put(testRunId, countFromPart1 + countFromPart2);
            });
        };
    }
}
