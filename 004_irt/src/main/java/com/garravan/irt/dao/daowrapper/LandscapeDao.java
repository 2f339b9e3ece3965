package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Landscapes come with their landscape items in transport order; the items' agents are not loaded.
 */
@Component
@DaoComponent
public class LandscapeDao extends AbstractDao<LandscapeMapper> {

    public LandscapeDao(
        LandscapeMapper mapper,
        @Qualifier("batchLandscapeMapper") LandscapeMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * A non-null but empty list of landscape ids finds nothing; long lists are queried in chunks.
     */
    public List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria, boolean batch) {
        List<String> landscapeIds = criteria.getLandscapeIds();
        if (landscapeIds == null) {
            return getMapperWithCurrentContext(batch).searchByCriteria(criteria);
        }
        return selectInParts(landscapeIds, chunk -> getMapperWithCurrentContext(batch).searchByCriteria(criteria.toBuilder().landscapeIds(chunk).build()));
    }

    public Landscape getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId) {
        return getMapperWithCurrentContext().getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId);
    }

    public int update(Landscape landscape, boolean batch) {
        return getMapperWithCurrentContext(batch).update(landscape);
    }
}
