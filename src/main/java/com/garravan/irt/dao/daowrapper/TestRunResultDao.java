/*
 * Reads, counts, updates and deletes test run results through TestRunResultMapper. The mapper is
 * fetched by the caller's batch flag, or by the no-argument lookup for the flagless insert and
 * update. Both criteria searches share executeSearch, which takes a mapper method reference, so
 * the id search and the full-row search split their id lists the same way. The filter list and
 * count calls validate and wrap the caller's filter themselves. Id-list lookups and deletes use
 * the inherited chunking helpers.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunResultDao extends AbstractDao<TestRunResultMapper> {

    public TestRunResultDao(
        TestRunResultMapper mapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public TestRunResult getById(String id, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getById(id);
    }

    public TestRunResult getByIdAndOrganizationId(String id, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<String> searchIdsByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria, boolean useBatch) {
        // The method reference binds the mapper at this point, so every chunk that executeSearch
        // runs uses this same mapper.
        return executeSearch(testRunResultSearchCriteria, getMapperWithCurrentContext(useBatch)::searchIdsByCriteria);
    }

    public List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria, boolean useBatch) {
        return executeSearch(testRunResultSearchCriteria, getMapperWithCurrentContext(useBatch)::searchByCriteria);
    }

    public List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter, boolean useBatch) {
        // Validation and wrapping act on the caller's filter object itself, not on a copy as in
        // TestRunDao.
        testRunResultFilter.validateSortEntitiesColumnNames();
        testRunResultFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).selectByFilter(testRunResultFilter);
    }

    public int getCountOfTestRunResultsByFilter(TestRunResultFilter testRunResultFilter, boolean useBatch) {
        // Repeats the same validate-then-wrap steps on the filter it receives before the count
        // query.
        testRunResultFilter.validateSortEntitiesColumnNames();
        testRunResultFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).getCountOfTestRunResultsByFilter(testRunResultFilter);
    }

    public List<Counter> selectStoredRemotelyCountByTestRunIds(List<String> testRunIds, boolean useBatch) {
        return selectInParts(testRunIds, getMapperWithCurrentContext(useBatch)::selectStoredRemotelyCountByTestRunIds);
    }

    /**
     * insert and the one-argument update use the no-argument mapper lookup, and insert assigns no
     * id here.
     */
    public int insert(TestRunResult testRunResult) {
        return getMapperWithCurrentContext().insert(testRunResult);
    }

    public int update(TestRunResult testRunResult) {
        return getMapperWithCurrentContext().update(testRunResult);
    }

    public int update(TestRunResult testRunResult, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(testRunResult);
    }

    public int updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(
        String testRunId, boolean isCoveredByReport, Date rightBound, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch)
            .updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(testRunId, isCoveredByReport, rightBound);
    }

    public int deleteByIds(List<String> testRunResultIds, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testRunResultIds, getMapperWithCurrentContext(useBatch)::deleteByIds);
    }

    /**
     * One query while the three id lists hold at most 2000 ids together; else the longest list goes in
     * chunks, the others whole with each chunk, and the results are appended.
     */
    private <T> List<T> executeSearch(TestRunResultSearchCriteria criteria, Function<TestRunResultSearchCriteria, List<T>> mapperMethod) {
        // CollectionUtils.size returns 0 for a null list, so an unset filter adds nothing to the
        // total.
        int testRunIdsCount = CollectionUtils.size(criteria.getTestRunIds());
        int expectedMessageIdsCount = CollectionUtils.size(criteria.getExpectedMessageIds());
        int testRunResultIdsCount = CollectionUtils.size(criteria.getTestRunResultIds());
        int total = testRunIdsCount + expectedMessageIdsCount + testRunResultIdsCount;
        if (total <= MAX_NUMBER_OF_PARAMS) {
            return mapperMethod.apply(criteria);
        }
        List<T> result = new ArrayList<>();
        // The copy keeps every other criterion, and each branch below overwrites only the list it
        // splits, chunk by chunk. The caller's criteria keeps its full lists.
        TestRunResultSearchCriteria partialCriteria = TestRunResultSearchCriteria.copyTestRunResultSearchCriteria(criteria);
        // The largest list is the one that gets split; on a tie, test run ids come first, then
        // expected message ids. With counts 1500, 0 and 800, the test run ids are chunked and all
        // 800 result ids go with each chunk.
        if (testRunIdsCount >= expectedMessageIdsCount && testRunIdsCount >= testRunResultIdsCount) {
            // The total of all three lists, not the size of the chunked list alone, is what
            // performPartialOperation receives.
            performPartialOperation(total, criteria.getTestRunIds(), chunk -> {
                partialCriteria.setTestRunIds(chunk);
                result.addAll(mapperMethod.apply(partialCriteria));
            });
        } else if (expectedMessageIdsCount >= testRunResultIdsCount) {
            performPartialOperation(total, criteria.getExpectedMessageIds(), chunk -> {
                partialCriteria.setExpectedMessageIds(chunk);
                result.addAll(mapperMethod.apply(partialCriteria));
            });
        } else {
            performPartialOperation(total, criteria.getTestRunResultIds(), chunk -> {
                partialCriteria.setTestRunResultIds(chunk);
                result.addAll(mapperMethod.apply(partialCriteria));
            });
        }
        // Rows from all chunks are appended into one list, with no merging or deduplication here.
        return result;
    }
}
