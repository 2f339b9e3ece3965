/*
 * Reads and writes landscapes, their ordered items and composite landscapes through
 * LandscapeMapper. Searches split a given landscape id list into chunks and rebuild the criteria
 * for each chunk. Inserts write the landscape before its items so each item can carry the
 * landscape's id. All writes, and several reads, pass false to getMapperWithCurrentContext instead
 * of taking a batch flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;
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
        // With null ids, a single query runs with the criteria unchanged.
        if (landscapeIds == null) {
            return getMapperWithCurrentContext(batch).searchByCriteria(criteria);
        }
        // Each chunk gets its own criteria from toBuilder with only landscapeIds replaced, so the
        // caller's criteria object is never modified.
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

    public void insert(Landscape landscape) {
        // The landscape goes in before any item, and each item is then stamped with
        // landscape.getId().
        getMapperWithCurrentContext(false).insert(landscape);
        for (int index = 0; index < landscape.getLandscapeItems().size(); index++) {
            LandscapeItem landscapeItem = landscape.getLandscapeItems().get(index);
            landscapeItem.setLandscapeId(landscape.getId());
            // The loop index is passed with each item, so a list of three items is written with
            // positions 0, 1 and 2 in list order.
            getMapperWithCurrentContext(false).insertLandscapeItem(landscapeItem, index);
        }
    }

    /**
     * Its items go with it.
     */
    public int deleteById(String id) {
        return getMapperWithCurrentContext(false).deleteById(id);
    }

    public int countTicketsAndTransportsOfLandscape(String landscapeId) {
        return getMapperWithCurrentContext(false).countTicketsAndTransportsOfLandscape(landscapeId);
    }

    public void insertCompositeLandscape(CompositeLandscape compositeLandscape) {
        // Composite writes use the non-batch mapper, like the plain landscape writes above.
        getMapperWithCurrentContext(false).insertCompositeLandscape(compositeLandscape);
    }

    public int updateCompositeLandscape(CompositeLandscape compositeLandscape) {
        return getMapperWithCurrentContext(false).updateCompositeLandscape(compositeLandscape);
    }

    public int deleteCompositeLandscape(String id, String organizationId) {
        return getMapperWithCurrentContext(false).deleteCompositeLandscape(id, organizationId);
    }

    /**
     * Without their landscapes; all of the organization when id is null.
     */
    public List<CompositeLandscape> selectCompositeLandscapes(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectCompositeLandscapes(id, organizationId);
    }
}
