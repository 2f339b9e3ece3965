/*
 * Reads, inserts and updates migration templates through MigrationTemplateMapper. The select and
 * the update come in pairs: one form takes the mapper for the current context, and the overload
 * takes a batch flag from the caller. Insert has only the first form.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MigrationTemplateDao extends AbstractDao<MigrationTemplateMapper> {

    public MigrationTemplateDao(MigrationTemplateMapper mapper,
                                @Qualifier("batchMigrationTemplateMapper") MigrationTemplateMapper batchMapper,
                                SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MigrationTemplate> selectMigrationTemplates(String organizationId) {
        // This runs the same statement as the overload below; only the way the mapper is picked
        // differs.
        return getMapperWithCurrentContext().selectMigrationTemplates(organizationId);
    }

    public List<MigrationTemplate> selectMigrationTemplates(String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectMigrationTemplates(organizationId);
    }

    public int insert(MigrationTemplate migrationTemplate) {
        // There is no batch overload, so inserts always go through the no-argument
        // getMapperWithCurrentContext.
        return getMapperWithCurrentContext().insert(migrationTemplate);
    }

    public int update(MigrationTemplate migrationTemplate) {
        return getMapperWithCurrentContext().update(migrationTemplate);
    }

    public int update(MigrationTemplate migrationTemplate, boolean batch) {
        return getMapperWithCurrentContext(batch).update(migrationTemplate);
    }
}
