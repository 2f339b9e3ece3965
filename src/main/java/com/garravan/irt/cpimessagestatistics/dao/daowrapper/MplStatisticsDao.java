/*
 * Wraps the statistics mapper so each call runs on either the plain or the batch mapper per the
 * batchMode flag. The multi-range query is split up: intervals are cut into chunks of up to 100
 * and iflows into chunks of up to 900, every pair of chunks becomes one mapper call, and all
 * returned rows are gathered into one list by a callback given to a static, generic splitting
 * helper.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsDao extends AbstractDao<MplStatisticsMapper> {

    /**
     * Most intervals passed to one mapper call.
     */
    private static final int FIRST_GRP_PARAM_LIMIT = 100;

    /**
     * Most iflow names passed to one mapper call.
     */
    private static final int SECOND_GRP_PARAM_LIMIT = 900;

    public MplStatisticsDao(
        MplStatisticsMapper mapper,
        @Qualifier("batchMplStatisticsMapper") MplStatisticsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(
        Set<MplInterval> mplIntervalsToFetch,
        List<String> iflowsToFetch,
        TimeUnit timeUnit,
        String agentId,
        String runtime,
        boolean batchMode
    ) {
        List<MplStatistics> mplStatistics = new ArrayList<>();
        // Each run of the callback queries one pair of chunks and appends its rows to the shared
        // result list, so rows come back in the order of the calls.
        BiConsumer<List<MplInterval>, List<String>> callback = (mplIntervals, iflows) -> mplStatistics.addAll(
            getMapperWithCurrentContext(batchMode).retrieveMplStatisticsForMultipleDateRangesAndIflows(
                mplIntervals,
                iflows,
                timeUnit,
                agentId,
                runtime
            )
        );

        performOperationInBatchesWithTwoGroupsOfParams(
            FIRST_GRP_PARAM_LIMIT,
            mplIntervalsToFetch,
            SECOND_GRP_PARAM_LIMIT,
            iflowsToFetch,
            callback
        );

        return mplStatistics;
    }

    public List<MplStatistics> retrieveMplsStatisticsBetweenSpecificTimeRangeAndByAgentId(
        LocalDateTime dateFrom,
        LocalDateTime dateTo,
        String agentId,
        String runtime,
        TimeUnit timeUnit,
        boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatisticsBetweenSpecificTimeRangeAndByAgentId(
            dateFrom,
            dateTo,
            agentId,
            runtime,
            timeUnit
        );
    }

    public MplStatistics retrieveOldestMplStatisticsByAgentId(String agentId, String runtime, TimeUnit timeUnit, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveOldestMplStatisticsByAgentId(agentId, runtime, timeUnit);
    }

    public int insert(MplStatistics mplStatistics, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatistics);
    }

    public int update(MplStatistics mplStatistics, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(mplStatistics);
    }

    public int deleteById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    /**
     * Calls the consumer once for every pair of a first-parameter chunk and a second-parameter
     * chunk, with the first parameter in the outer loop; for example 250 intervals and 1000 iflows
     * give 3 and 2 chunks, so 6 calls. If either input is empty no call is made.
     */
    public static <T, U> void performOperationInBatchesWithTwoGroupsOfParams(
        int batchSizeForFirstParam,
        Set<T> firstParamList,
        int batchSizeForSecondParam,
        List<U> secondParamList,
        BiConsumer<List<T>, List<U>> biConsumer
    ) {
        int totalBatchesForFirstParam = calculateTotalBatches(firstParamList.size(), batchSizeForFirstParam);
        int totalBatchesForSecondParam = calculateTotalBatches(secondParamList.size(), batchSizeForSecondParam);

        // The set is copied once so it can be cut by index, and every chunk then comes from the
        // same iteration order.
        List<T> firstParamAsList = new ArrayList<>(firstParamList);

        for (int i = 0; i < totalBatchesForFirstParam; i++) {
            List<T> firstBatch = extractBatch(firstParamAsList, i, batchSizeForFirstParam);

            for (int j = 0; j < totalBatchesForSecondParam; j++) {
                // Chunks are subList views, so each one handed to the consumer is backed by the
                // second list or by the copy of the set.
                List<U> secondBatch = extractBatch(secondParamList, j, batchSizeForSecondParam);

                biConsumer.accept(firstBatch, secondBatch);
            }
        }
    }

    /**
     * Ceiling division: 250 items in chunks of 100 give 2 with remainder 50, so 3 chunks, and 0
     * items give 0 chunks. A batch size of zero makes the modulo throw ArithmeticException.
     */
    private static int calculateTotalBatches(int totalSize, int batchSize) {
        return totalSize % batchSize == 0 ? (totalSize / batchSize) : (totalSize / batchSize) + 1;
    }

    private static <V> List<V> extractBatch(List<V> params, int iteration, int batchSize) {
        int fromIndex = iteration * batchSize;
        // The end is clamped to the list size, so the last chunk may be short: iteration 2 with
        // size 100 over 250 items takes indices 200 to 249.
        int toIndex = Math.min(iteration * batchSize + batchSize, params.size());

        return params.subList(fromIndex, toIndex);
    }


}
