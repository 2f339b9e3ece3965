/*
 * Wraps the testing template mapper so that each call can use either the regular mapper or the
 * batch one. Every method passes its argument to the mapper from
 * getMapperWithCurrentContext(useBatch) and returns the mapper's result unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateDao extends AbstractDao<TestingTemplateMapper> {

    /**
     * The batch mapper is the bean qualified as batchTestingTemplateMapper; both mappers and the
     * session factory are handed to AbstractDao unchanged.
     */
    public TestingTemplateDao(
        TestingTemplateMapper mapper,
        @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria testingTemplateSearchCriteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(testingTemplateSearchCriteria);
    }

    /**
     * Sort columns are validated and the filter's params wrapped on the caller's object first.
     */
    public List<TestingTemplate> selectByFilter(TestSuiteFilter testSuiteFilter, boolean useBatch) {
        // The caller's filter is changed in place, so passing the same filter in again repeats
        // both steps on it.
        testSuiteFilter.validateSortEntitiesColumnNames();
        testSuiteFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).selectByFilter(testSuiteFilter);
    }

    /**
     * A template without an id gets a new one.
     */
    public int insert(TestingTemplate testingTemplate, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(testingTemplate);
    }
}
