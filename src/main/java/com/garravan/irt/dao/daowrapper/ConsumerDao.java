/*
 * Spring bean that looks up consumers by search criteria through ConsumerMapper, getting the
 * mapper for each call from AbstractDao with the batch flag the caller passes in.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ConsumerDao extends AbstractDao<ConsumerMapper> {

    /**
     * The unqualified mapper and the one qualified "batchConsumerMapper" both go to AbstractDao,
     * together with the session factory.
     */
    public ConsumerDao(ConsumerMapper mapper,
                       @Qualifier("batchConsumerMapper") ConsumerMapper batchMapper,
                       SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Consumer> searchByCriteria(ConsumerSearchCriteria consumerSearchCriteria, boolean batch) {
        return getMapperWithCurrentContext(batch).searchByCriteria(consumerSearchCriteria);
    }
}
