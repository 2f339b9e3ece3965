package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.TestCase;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestCaseMapper {

    /**
     * Returns null when no test case of the organization has this id.
     */
    TestCase getByIdAndOrganizationId(String id, String organizationId);

    List<TestCase> searchByCriteria(TestCaseSearchCriteria criteria);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId);

    int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds);

    int insert(TestCase testCase);

    /**
     * Deletes the test cases and their links to test objects.
     */
    int deleteLinksToTestObjectsByTestCaseIds(List<String> testCaseIds);

    int deleteByIds(List<String> ids);
}
