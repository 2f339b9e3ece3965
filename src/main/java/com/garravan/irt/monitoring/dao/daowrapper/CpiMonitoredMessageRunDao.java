/*
 * Spring component that stores CPI message run records. Its only operation is insert, which passes
 * the run to the mapper that the inherited getMapperWithCurrentContext picks for batchMode.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunMapper;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CpiMonitoredMessageRunDao extends AbstractDao<CpiMonitoredMessageRunMapper> {

    /**
     * The batch mapper is the bean named in the qualifier; both mappers and the session factory
     * are handed to AbstractDao.
     */
    public CpiMonitoredMessageRunDao(CpiMonitoredMessageRunMapper mapper,
                                     @Qualifier("batchCpiMonitoredMessageRunMapper") CpiMonitoredMessageRunMapper batchMapper,
                                     SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    public void insert(CpiMonitoredMessageRun cpiMonitoredMessageRun, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageRun);
    }
}
