/*
 * MyBatis mapper for landscapes, their ordered items and composite landscapes. A landscape is
 * written in two steps: first the landscape row through insert or update, then its items one at a
 * time through insertLandscapeItem.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Landscapes are read with their landscape items, in transport order (source item first). The
 * agents of the items are not loaded.
 */
@Mapper
public interface LandscapeMapper {

    List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria);

    Landscape getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Landscapes outside composite landscapes that have an item on the agent and at least one item
     * whose agent is not virtual.
     */
    List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId);

    /**
     * Updates the landscape row only; its items are left as they are.
     */
    int update(Landscape landscape);

    int insert(Landscape landscape);

    /**
     * Each item is inserted separately, with its position given by itemIndex.
     */
    int insertLandscapeItem(LandscapeItem landscapeItem, int itemIndex);

    /**
     * Takes no organization id.
     */
    int deleteById(String id);

    /**
     * Composite landscapes have their own insert, update and delete; only the delete takes an
     * organization id.
     */
    int insertCompositeLandscape(CompositeLandscape compositeLandscape);

    int updateCompositeLandscape(CompositeLandscape compositeLandscape);

    int deleteCompositeLandscape(String id, String organizationId);

    /**
     * The composite landscape rows only, without their landscapes; all of the organization when id
     * is null.
     */
    List<CompositeLandscape> selectCompositeLandscapes(String id, String organizationId);

    /**
     * How many tickets and transports refer to the landscape.
     */
    int countTicketsAndTransportsOfLandscape(String landscapeId);
}
