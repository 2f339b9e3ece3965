/*
 * Updates and deletes ProIntegrationObjectData rows through the mapper that
 * getMapperWithCurrentContext returns for the caller's batch flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ProIntegrationObjectDataDao extends AbstractDao<ProIntegrationObjectDataMapper> {

    public ProIntegrationObjectDataDao(ProIntegrationObjectDataMapper mapper,
                                       @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchMapper,
                                       SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int update(ProIntegrationObjectData proIntegrationObjectData, boolean batch) {
        return getMapperWithCurrentContext(batch).update(proIntegrationObjectData);
    }

    /**
     * The id list and the mapper's deleteByIds go to the inherited
     * applyMethodWithStringCollectionArgumentAndThatReturnInt, the shared path for id-list deletes
     * in this package. The bound method reference fetches the mapper once, before any part of the
     * list is processed.
     */
    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
