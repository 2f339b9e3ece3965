/*
 * Reads and writes test cases and their links to test objects through TestCaseMapper. The mapper
 * is chosen from a batch flag, or from isBatchContext for the one-argument search. Lookups by id
 * lists go through selectInParts, and link or test case deletes go through
 * applyMethodWithStringCollectionArgumentAndThatReturnInt. Any extra single argument is captured
 * by the lambda and sent with every part. Deleting test cases runs two such passes in sequence,
 * links first.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestCaseDao extends AbstractDao<TestCaseMapper> {

    public TestCaseDao(
        TestCaseMapper mapper,
        @Qualifier("batchTestCaseMapper") TestCaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Lets callers omit the flag; the current context decides which mapper is used.
     */
    public List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria) {
        return searchByCriteria(testCaseSearchCriteria, isBatchContext());
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(testCaseSearchCriteria);
    }

    /**
     * Sort columns are validated and the filter's params wrapped on the caller's object first.
     */
    public List<TestCase> selectByFilter(TestCaseFilter testCaseFilter, boolean useBatch) {
        // Validation runs before wrapping and querying, so the sort column names are checked in
        // the form the caller gave them.
        testCaseFilter.validateSortEntitiesColumnNames();
        testCaseFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).selectByFilter(testCaseFilter);
    }

    public List<TestObjectToTestCaseLink> selectTestObjectLinksByTestCaseIds(List<String> testCaseIds, boolean useBatch) {
        // The mapper is bound once by the method reference, and every chunk of test case ids uses
        // it.
        return selectInParts(testCaseIds, getMapperWithCurrentContext(useBatch)::selectTestObjectLinksByTestCaseIds);
    }

    public List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId, boolean useBatch) {
        // Only the agent object ids are split; the organization id is sent unchanged with each
        // part.
        return selectInParts(
            agentObjectIds,
            partialIds -> getMapperWithCurrentContext(useBatch).selectTestCaseIdsByAgentObjectIdsAndOrganizationId(partialIds, organizationId)
        );
    }

    public int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds, boolean useBatch) {
        // Only the test case ids are split, and the single test object id goes with every part.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testCaseIds,
            partialIds -> getMapperWithCurrentContext(useBatch).deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(testObjectId, partialIds)
        );
    }

    /**
     * Unlike TagDao or TaggingRuleDao, no id is generated here; the test case is passed on as
     * given.
     */
    public int insert(TestCase testCase, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(testCase);
    }

    /**
     * Deletes the test cases with their links to test objects.
     */
    public int deleteByIds(List<String> ids, boolean useBatch) {
        // The link pass runs first and its count is thrown away. The returned number covers only
        // the test case rows deleted by the second pass.
        applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, partialIds -> getMapperWithCurrentContext(useBatch).deleteLinksToTestObjectsByTestCaseIds(partialIds));
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, partialIds -> getMapperWithCurrentContext(useBatch).deleteByIds(partialIds));
    }
}
