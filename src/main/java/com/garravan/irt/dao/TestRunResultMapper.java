/*
 * MyBatis mapper for TestRunResult rows, with each method bound to the mapped statement of the
 * same name. It reads by id, criteria or filter and returns counters per test run. Writes take
 * whole entities or apply bulk field updates keyed by test run id or message ids. Flush runs
 * statements batched in the session.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunResultMapper {

    TestRunResult getById(String id);

    TestRunResult getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Takes the same criteria as searchByCriteria but returns only ids, so callers can collect
     * keys without mapping whole results.
     */
    List<String> searchIdsByCriteria(TestRunResultSearchCriteria criteria);

    List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria criteria);

    List<TestRunResult> selectByFilter(TestRunResultFilter filter);

    int getCountOfTestRunResultsByFilter(TestRunResultFilter filter);

    List<TestRunResult> selectByTestCaseId(String testCaseId);

    List<Counter> selectStoredRemotelyCountByTestRunIds(List<String> testRunIds);

    List<Counter> selectCountByTestRunIdsAndResultStatuses(List<String> testRunIds, List<TestRunResultStatus> resultStatuses);

    int insert(TestRunResult testRunResult);

    int update(TestRunResult testRunResult);

    /**
     * Takes a test run id, the flag value to write and a Date right bound, which the statement
     * applies to that run's results.
     */
    int updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(String testRunId, boolean isCoveredByReport, Date rightBound);

    int deleteByIds(List<String> testRunResultIds);

    int updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(List<String> messageIds);

    @Flush
    List flush();
}
