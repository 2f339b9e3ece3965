/*
 * Reads and writes test runs through TestRunMapper. Most methods pass a useBatch flag to
 * getMapperWithCurrentContext, and a few overloads use its no-argument form. Filter queries and
 * counts both go through prepareFilter, which validates the caller's filter and then wraps a copy,
 * so a list call and a count call can share one filter. Id-list lookups and deletes are split by
 * the inherited selectInParts and applyMethodWithStringCollectionArgumentAndThatReturnInt. The
 * suite run id lookup also drops nulls and duplicates.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunDao extends AbstractDao<TestRunMapper> {

    public TestRunDao(
        TestRunMapper mapper,
        @Qualifier("batchTestRunMapper") TestRunMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The overloads without a flag use the no-argument mapper lookup rather than a fixed batch
     * value.
     */
    public TestRun getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public TestRun getById(String id, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getById(id);
    }

    public TestRun getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public TestRun getByIdAndOrganizationId(String id, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(testRunSearchCriteria);
    }

    /**
     * The caller's filter keeps its raw values, so the same filter can be queried again (list, then
     * count): a wrapped test case type text would no longer match any type.
     */
    public List<TestRun> selectByFilter(TestRunFilter testRunFilter, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectByFilter(prepareFilter(testRunFilter));
    }

    public int getCountOfTestRunsByFilter(TestRunFilter testRunFilter, boolean useBatch) {
        Integer count = getMapperWithCurrentContext(useBatch).getCountOfTestRunsByFilter(prepareFilter(testRunFilter));
        // A null count from the mapper is reported as 0, so callers always get a usable int.
        return count != null ? count : 0;
    }

    public List<String> selectTestRunIdsByTestObjectIds(List<String> testObjectIds, boolean useBatch) {
        return selectInParts(testObjectIds, getMapperWithCurrentContext(useBatch)::selectTestRunIdsByTestObjectIds);
    }

    /**
     * The suite run ids of the given test runs, without the nulls of runs outside a suite.
     */
    public Set<String> selectTestSuiteRunIdsByTestRunIdsAndFilterNullValues(List<String> testRunIds) {
        // This method has no batch flag and always uses the no-argument mapper lookup.
        List<String> result = selectInParts(testRunIds, getMapperWithCurrentContext()::selectTestSuiteRunIdsByTestRunIds);
        // Collecting into a set also removes duplicates. Three runs in one suite plus one run with
        // no suite give a single id. The order of the set is not defined.
        return result.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * The two dates and the organization id go to the mapper as given, with no check here that
     * left comes before right.
     */
    public List<String> selectTestRunIdsForReportGeneration(Date left, Date right, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectTestRunIdsForReportGeneration(left, right, organizationId);
    }

    public List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds, boolean useBatch) {
        // Messages for all the given test runs are gathered chunk by chunk and returned as one
        // list.
        return selectInParts(testRunIds, getMapperWithCurrentContext(useBatch)::selectMessagesForRegressionTestRunning);
    }

    public int insert(TestRun testRun, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(testRun);
    }

    public int update(TestRun testRun, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(testRun);
    }

    public int deleteByIds(List<String> ids, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::deleteByIds);
    }

    /**
     * Only validation touches the caller's object; the copy is what gets wrapped and sent to the
     * mapper.
     */
    private static TestRunFilter prepareFilter(TestRunFilter testRunFilter) {
        testRunFilter.validateSortEntitiesColumnNames();
        TestRunFilter wrappedFilter = TestRunFilter.copyTestRunFilter(testRunFilter);
        // The test case type text is set on the copy explicitly before wrapping, so the copy
        // starts from the caller's raw value.
        wrappedFilter.setTestCaseTypeString(testRunFilter.getTestCaseTypeString());
        // Wrapping changes only the copy, so a later call with the same filter wraps the raw
        // values again, not values that are already wrapped.
        wrappedFilter.wrapParams();
        return wrappedFilter;
    }
}
