/*
 * Loads and stores transports, their items and their ticket links through the regular or the batch
 * transport mapper, and uses LandscapeDao to attach landscapes. Criteria and id lookups first read
 * the transport rows. initLandscapesAndTransportItems then fills them in with one landscape search
 * and id-list item queries, matching everything up through in-memory maps keyed by id. Writes
 * always use the non-batch mapper, and the link lookups and the item update use the mapper lookup
 * that takes no flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Transports found by id or by criteria come with their landscape (with its items, without agents)
 * and their transport items; the filter and CTS lookups give the transport rows only.
 */
@Component
@DaoComponent
public class TransportDao extends AbstractDao<TransportMapper> {

    /**
     * Used only to load the landscapes, with their items, of transports that have been loaded.
     */
    private final LandscapeDao landscapeDao;

    public TransportDao(
        TransportMapper mapper,
        @Qualifier("batchTransportMapper") TransportMapper batchMapper,
        SqlSessionFactory sqlSessionFactory,
        LandscapeDao landscapeDao
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
        this.landscapeDao = landscapeDao;
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria criteria) {
        return searchByCriteria(criteria, isBatchContext());
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria criteria, boolean batch) {
        // Rows come first; landscapes are then searched in the criteria's organization, not in
        // each transport's own.
        List<Transport> transports = searchByCriteriaWithoutLandscapes(criteria, batch);
        initLandscapesAndTransportItems(transports, criteria.getOrganizationId(), batch);
        return transports;
    }

    /**
     * The transport rows only. A non-null but empty list of transport ids finds nothing; long lists
     * are queried in chunks.
     */
    public List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria criteria, boolean batch) {
        List<String> transportIds = criteria.getTransportIds();
        // Without transport ids, the criteria goes to a single query as it is.
        if (transportIds == null) {
            return getMapperWithCurrentContext(batch).searchByCriteria(criteria);
        }
        // Each part builds its own criteria from the caller's with only the transport ids
        // replaced, and fetches the mapper again for that call.
        return selectInParts(transportIds, chunk -> getMapperWithCurrentContext(batch).searchByCriteria(criteria.toBuilder().transportIds(chunk).build()));
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        // A null row from the mapper passes through initLandscapeAndTransportItems and comes back
        // as null.
        return initLandscapeAndTransportItems(getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId), batch);
    }

    /**
     * A transport whose id is the value wins over one whose technical id is; null if none.
     */
    public Transport getTransportByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batch) {
        List<Transport> transports = getMapperWithCurrentContext(batch).selectByIdOrTechnicalId(idOrTechnicalId, organizationId);
        // Only the first row is used and filled in; an empty result returns null without loading
        // any landscapes.
        return transports.isEmpty() ? null : initLandscapeAndTransportItems(transports.get(0), batch);
    }

    public List<Transport> selectTransportsByFilter(TransportFilter filter, boolean batch) {
        return getMapperWithCurrentContext(batch).selectTransportsByFilter(filter);
    }

    public Integer selectCountOfFilteredTransports(TransportFilter filter, boolean batch) {
        return getMapperWithCurrentContext(batch).selectCountOfFilteredTransports(filter);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds) {
        // There is no batch flag here: the mapper comes from the no-argument lookup, and the
        // ticket ids go to selectInParts.
        return selectInParts(ticketIds, getMapperWithCurrentContext()::selectTransportToTicketLinksByTicketIds);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds) {
        return selectInParts(transportIds, getMapperWithCurrentContext()::selectTransportToTicketLinksByTransportIds);
    }

    public List<String> selectCtsChildTransportIdsByParentId(String parentId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectCtsChildTransportIdsByParentId(parentId);
    }

    public Transport selectCtsRootTransportByChildId(String childId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectCtsRootTransportByChildId(childId);
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getTransportItemByIdAndOrganizationId(id, organizationId);
    }

    public int updateTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().updateTransportItem(transportItem);
    }

    public int selectMaxTechnicalTransportNumber(String organizationId) {
        // Always reads through the non-batch mapper.
        return getMapperWithCurrentContext(false).selectMaxTechnicalTransportNumber(organizationId);
    }

    /**
     * With its items and its ticket links.
     */
    public void insert(Transport transport, List<String> ticketIds) {
        // Order matters: the transport row goes in first, then each item, then one link per ticket
        // id using the transport's id. getTransportItems() and ticketIds must not be null; empty
        // ones insert nothing.
        getMapperWithCurrentContext(false).insert(transport);
        transport.getTransportItems().forEach(getMapperWithCurrentContext(false)::insertTransportItem);
        ticketIds.forEach(ticketId -> getMapperWithCurrentContext(false).insertTransportToTicketLink(transport.getId(), ticketId));
    }

    /**
     * Status, activity, importer, reviewer and additional data.
     */
    public int update(Transport transport) {
        return getMapperWithCurrentContext(false).update(transport);
    }

    private Transport initLandscapeAndTransportItems(Transport transport, boolean batch) {
        // A null transport is returned as it is, with no queries; otherwise the transport's own
        // organization id is used for the landscape search.
        if (transport != null) {
            initLandscapesAndTransportItems(List.of(transport), transport.getOrganizationId(), batch);
        }
        return transport;
    }

    /**
     * Sets each transport's landscape and its items, each item with its landscape item.
     */
    private void initLandscapesAndTransportItems(List<Transport> transports, String organizationId, boolean batch) {
        // No transports means no landscape or item query.
        if (transports.isEmpty()) {
            return;
        }
        // Nulls and repeats are dropped, so three transports on landscapes L1, L1 and none give
        // [L1] and a single landscape search.
        List<String> landscapeIds = transports.stream().map(Transport::getLandscapeId).filter(Objects::nonNull).distinct().toList();
        Map<String, Landscape> idToLandscape = new HashMap<>();
        Map<String, LandscapeItem> idToLandscapeItem = new HashMap<>();
        // When no transport has a landscape, the search is skipped and both maps stay empty.
        if (!landscapeIds.isEmpty()) {
            for (Landscape landscape : landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).landscapeIds(landscapeIds).build(), batch)) {
                idToLandscape.put(landscape.getId(), landscape);
                // The items of all loaded landscapes share one map keyed by item id, so each
                // transport item can find its landscape item without knowing its landscape.
                landscape.getLandscapeItems().forEach(landscapeItem -> idToLandscapeItem.put(landscapeItem.getId(), landscapeItem));
            }
        }

        Map<String, List<TransportItem>> transportIdToItems = new HashMap<>();
        // The transport ids go to the void helper. Each returned item gets its landscape item, or
        // null when none was loaded, and is grouped under its transport id.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            transports.stream().map(AbstractEntity::getId).toList(),
            chunk -> getMapperWithCurrentContext(batch).selectTransportItemsByTransportIds(chunk).forEach(transportItem -> {
                transportItem.setLandscapeItem(idToLandscapeItem.get(transportItem.getLandscapeItemId()));
                transportIdToItems.computeIfAbsent(transportItem.getTransportId(), k -> new ArrayList<>()).add(transportItem);
            })
        );

        // A transport whose landscape was not loaded gets null, and one without items gets its own
        // new empty list, never null.
        for (Transport transport : transports) {
            transport.setLandscape(idToLandscape.get(transport.getLandscapeId()));
            transport.setTransportItems(transportIdToItems.getOrDefault(transport.getId(), new ArrayList<>()));
        }
    }
}
