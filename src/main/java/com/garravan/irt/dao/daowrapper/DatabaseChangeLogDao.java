/*
 * Reads the executed date of a database change log entry by id through a DatabaseChangeLogMapper
 * that AbstractDao supplies.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.DatabaseChangeLogMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class DatabaseChangeLogDao extends AbstractDao<DatabaseChangeLogMapper> {
    /**
     * The default mapper, the one qualified "batchDatabaseChangeLogMapper" and the session factory
     * all go to AbstractDao.
     */
    public DatabaseChangeLogDao(DatabaseChangeLogMapper simpleMapper,
                                @Qualifier("batchDatabaseChangeLogMapper")
                                        DatabaseChangeLogMapper batchMapper,
                                SqlSessionFactory sqlSessionFactory) {
        super(simpleMapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Uses the no-flag getMapperWithCurrentContext() and returns the mapper's Date unchanged.
     */
    public Date getDateExecutedById(String id) {
        return getMapperWithCurrentContext().getDateExecutedById(id);
    }
}
