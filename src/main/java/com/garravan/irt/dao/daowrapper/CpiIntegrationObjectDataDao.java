/*
 * Deletes CPI integration object data rows by id through its mapper and returns the int that
 * AbstractDao's helper produces from the mapper's deletes.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiIntegrationObjectDataDao extends AbstractDao<CpiIntegrationObjectDataMapper> {

    public CpiIntegrationObjectDataDao(CpiIntegrationObjectDataMapper mapper,
                                       @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchMapper,
                                       SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The whole id list and the mapper's deleteByIds go to the AbstractDao helper, which decides
     * how the list is applied. The batch flag only reaches getMapperWithCurrentContext.
     */
    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
