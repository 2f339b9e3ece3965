/*
 * Reads and writes testing template runs through either the regular or the batch mapper, chosen
 * per call by useBatch. Lookups by a list of template ids go through selectInParts, and deletes by
 * an id list go through applyMethodWithStringCollectionArgumentAndThatReturnInt. Single-row calls
 * go straight to the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateRunDao extends AbstractDao<TestingTemplateRunMapper> {

    public TestingTemplateRunDao(
        TestingTemplateRunMapper mapper,
        @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Per testing template id, the result status of its latest run; null ids are skipped.
     */
    public List<MutablePair<String, TestRunStatus>> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds, boolean useBatch) {
        // Duplicates are dropped too, so each template id is sent only once; for example [a, null,
        // a, b] becomes [a, b]. A null list stays null and is passed as such to selectInParts.
        List<String> ids = testingTemplateIds == null ? null : testingTemplateIds.stream().filter(Objects::nonNull).distinct().toList();
        return selectInParts(ids, getMapperWithCurrentContext(useBatch)::selectLastResultsByTestingTemplateIds);
    }

    public List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCriteria(testingTemplateRunSearchCriteria);
    }

    public int insert(TestingTemplateRun testingTemplateRun, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).insert(testingTemplateRun);
    }

    public int update(TestingTemplateRun testingTemplateRun, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(testingTemplateRun);
    }

    public int deleteByIds(List<String> ids, boolean useBatch) {
        // Returns the int the helper produces from the mapper's deleteByIds. Unlike the
        // template-id lookup above, the list is passed without removing nulls or duplicates.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::deleteByIds);
    }
}
