/*
 * MyBatis mapper for TestRun rows, with each method bound to the mapped statement of the same
 * name. Besides reading and writing whole entities, it offers id-only lookups for collecting
 * related records and selections bounded by date for an agent or an organization. It also returns
 * aggregates per test case as projection types. Writes take whole TestRun entities, and flush runs
 * any batched statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunMapper {

    String getOrganizationIdByTestRunId(String testRunId);

    TestRun getById(String id);

    TestRun getByIdAndOrganizationId(String id, String organizationId);

    List<TestRun> searchByCriteria(TestRunSearchCriteria criteria);

    List<TestRun> selectByFilter(TestRunFilter filter);

    /**
     * The boxed Integer return, unlike the int counts elsewhere, means a null result from the
     * statement reaches the caller instead of raising a MyBatis binding error.
     */
    Integer getCountOfTestRunsByFilter(TestRunFilter filter);

    List<String> selectTestRunIdsByTestObjectIds(List<String> testObjects);

    List<String> selectTestSuiteRunIdsByTestRunIds(List<String> testRunIds);

    List<TestRun> selectByAgentIdAndLeftBoundDate(String agentId, Date leftDate);

    List<String> selectTestRunIdsForReportGeneration(Date left, Date right, String organizationId);

    List<String> selectTestRunIdsWhichAreOlderThanDateAndTestingTemplateRunIdIsNull(Date left, String organizationId);

    /**
     * Returns string and integer pairs keyed by the given test case ids, not TestRun entities.
     */
    List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds);

    List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds);

    List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testCaseIds);

    int insert(TestRun testRun);

    int update(TestRun testRun);

    int deleteByIds(List<String> ids);

    @Flush
    List flush();
}
