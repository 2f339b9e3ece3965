/*
 * Searches releases through ReleaseMapper, choosing the mapper by a batch flag. Without an id
 * filter, the caller's criteria goes to the mapper as it is. With one, selectInParts feeds the id
 * list to a callback that builds fresh criteria for each chunk, and the chunk results form the
 * returned list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ReleaseDao extends AbstractDao<ReleaseMapper> {

    public ReleaseDao(
        ReleaseMapper mapper,
        @Qualifier("batchReleaseMapper") ReleaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * A non-null but empty list of ids finds nothing; long lists are queried in chunks.
     */
    public List<Release> searchByCriteria(ReleaseSearchCriteria criteria, boolean batch) {
        List<String> ids = criteria.getIds();
        if (ids == null) {
            return getMapperWithCurrentContext(batch).searchByCriteria(criteria);
        }
        // A new ReleaseSearchCriteria per chunk keeps the caller's criteria unchanged.
        // getMapperWithCurrentContext is called again inside the callback, once for every chunk.
        return selectInParts(ids, chunk -> {
            ReleaseSearchCriteria chunkCriteria = new ReleaseSearchCriteria(criteria.getOrganizationId());
            chunkCriteria.setIds(chunk);
            return getMapperWithCurrentContext(batch).searchByCriteria(chunkCriteria);
        });
    }
}
