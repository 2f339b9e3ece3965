/*
 * Alert access with a single criteria search routed through the batch-aware mapper choice.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AlertDao extends AbstractDao<AlertMapper> {

    public AlertDao(AlertMapper mapper,
                    @Qualifier("batchAlertMapper") AlertMapper batchMapper,
                    SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * On the batch mapper, MyBatis flushes queued statements before running the query, so earlier
     * batched writes are visible to it.
     */
    public List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria, boolean batch) {
        return getMapperWithCurrentContext(batch).searchByCriteria(alertSearchCriteria);
    }
}
