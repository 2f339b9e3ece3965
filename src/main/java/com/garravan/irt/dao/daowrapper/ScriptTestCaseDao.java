/*
 * Reads, inserts, updates and deletes script test cases by id or by tracked object group id. Each
 * method forwards to the ScriptTestCaseMapper that getMapperWithCurrentContext returns for the
 * caller's batch flag. No argument or result is changed here, and insert does not fill in a
 * missing id as some sibling DAOs do.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ScriptTestCaseDao extends AbstractDao<ScriptTestCaseMapper> {

    public ScriptTestCaseDao(ScriptTestCaseMapper mapper,
                             @Qualifier("batchScriptTestCaseMapper") ScriptTestCaseMapper batchMapper,
                             SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public ScriptTestCase getById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).getById(id);
    }

    /**
     * Returns every script test case of one tracked object group. The single group id is passed
     * straight through, with no chunking.
     */
    public List<ScriptTestCase> getByTrackedObjectGroupId(String trackedObjectGroupId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByTrackedObjectGroupId(trackedObjectGroupId);
    }

    public int insert(ScriptTestCase scriptTestCase, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(scriptTestCase);
    }

    public int update(ScriptTestCase scriptTestCase, boolean batch) {
        return getMapperWithCurrentContext(batch).update(scriptTestCase);
    }

    public int deleteById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).deleteById(id);
    }
}
