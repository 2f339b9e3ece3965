/*
 * Reads, inserts, updates and deletes external configuration store entries by id through their
 * mapper. Every method takes a batch flag and passes it to getMapperWithCurrentContext, so the
 * caller picks the mapper context on each call. IntegrationObjectDao also reads these entries,
 * through its own mapper, to fill test and recording configurations.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalConfigurationStoreEntryDao extends AbstractDao<ExternalConfigurationStoreEntryMapper> {

    public ExternalConfigurationStoreEntryDao(ExternalConfigurationStoreEntryMapper mapper,
                                              @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchMapper,
                                              SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public ExternalConfigurationStoreEntry getById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).getById(id);
    }

    /**
     * The mapper's int comes back unchanged, and update behaves the same way.
     */
    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).update(externalConfigurationStoreEntry);
    }

    /**
     * The id list goes whole to the AbstractDao helper along with the mapper's deleteByIds.
     */
    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
