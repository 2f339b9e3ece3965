/*
 * MyBatis statements for test cases and their links to test objects: lookups by id, criteria,
 * filter or agent object ids, one insert per test case, and link and row removal by id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestCaseMapper {

    /**
     * Returns null when no test case of the organization has this id.
     */
    TestCase getByIdAndOrganizationId(String id, String organizationId);

    List<TestCase> searchByCriteria(TestCaseSearchCriteria criteria);

    /**
     * With the agent object (id, title, type), the message and test run counts and the last test
     * run; the filter's params must be wrapped.
     */
    List<TestCase> selectByFilter(TestCaseFilter filter);

    /**
     * Empty list when nothing matches, as MyBatis returns for a list select.
     */
    List<TestObjectToTestCaseLink> selectTestObjectLinksByTestCaseIds(List<String> testCaseIds);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId);

    /**
     * The test object id is a single value while the test case ids form a list, so one call
     * unlinks many test cases from one object.
     */
    int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds);

    int insert(TestCase testCase);

    /**
     * Deletes the test cases and their links to test objects.
     */
    int deleteLinksToTestObjectsByTestCaseIds(List<String> testCaseIds);

    /**
     * The int is the count MyBatis reports for the delete.
     */
    int deleteByIds(List<String> ids);
}
