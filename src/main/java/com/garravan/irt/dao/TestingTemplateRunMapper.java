/*
 * MyBatis statements for runs of testing templates (suites). Besides single reads, criteria search
 * and writes, it answers summary queries: runs whose reports are out of date, one suite's latest
 * run, and the latest result per suite as MutablePair rows with the suite id on the left and the
 * TestRunStatus on the right.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateRunMapper {

    /**
     * Returns null when no run of the organization has this id.
     */
    TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Ids of the suite runs with a test run whose report was built after the suite run's own report.
     */
    List<String> selectChangedReportIdsByOrganizationId(String organizationId);

    /**
     * The suite's latest run, or null when it has none.
     */
    TestingTemplateRun selectLastTestingTemplateRun(String testingTemplateId, String organizationId);

    /**
     * Per suite id, the result status of its latest run; suites without runs are left out.
     */
    List<MutablePair<String, TestRunStatus>> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds);

    /**
     * Runs of the organization, oldest first, with their testing template; null criteria fields
     * don't filter.
     */
    List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria);

    int insert(TestingTemplateRun testingTemplateRun);

    int update(TestingTemplateRun testingTemplateRun);

    /**
     * Returns the count MyBatis reports for the delete; the ids travel as one list parameter.
     */
    int deleteByIds(List<String> ids);
}
