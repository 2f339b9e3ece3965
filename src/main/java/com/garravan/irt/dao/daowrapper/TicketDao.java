/*
 * Reads tickets, their links to tracked objects and their tag links through the regular or the
 * batch ticket mapper. Reads take a batch flag, while the writes and the technical-number lookup
 * always use the non-batch mapper. The id search splits a non-null ticket id list into chunks and
 * appends each chunk's ids in chunk order.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TicketDao extends AbstractDao<TicketMapper> {

    public TicketDao(
        TicketMapper mapper,
        @Qualifier("batchTicketMapper") TicketMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Ticket getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId, boolean batch) {
        return getMapperWithCurrentContext(batch).getTicketToTrackedObjectLinksByTicketId(ticketId);
    }

    /**
     * A non-null but empty list of ticket, external ticket or release ids finds nothing; a long
     * list of ticket ids is queried in chunks.
     */
    public List<String> searchIdsByCriteria(TicketSearchCriteria criteria, boolean batch) {
        if (isEmptyButNotNull(criteria.getExternalTicketIds()) || isEmptyButNotNull(criteria.getReleaseIds())) {
            return new ArrayList<>();
        }
        List<String> ticketIds = criteria.getTicketIds();
        // Without ticket ids, the criteria goes to a single query as it is.
        if (ticketIds == null) {
            return getMapperWithCurrentContext(batch).searchIdsByCriteria(criteria);
        }
        List<String> result = new ArrayList<>();
        // The list is copied before partition so that the chunks do not view the caller's list,
        // and an empty list gives no chunks and so an empty result. Each chunk holds half the
        // limit: were the limit 1000, 1200 ids would run as 500, 500 and 200.
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(ticketIds), MAX_NUMBER_OF_PARAMS / 2)) {
            // Each chunk gets its own criteria, built from the caller's with only the ticket ids
            // replaced, so the caller's criteria keeps its full list.
            result.addAll(getMapperWithCurrentContext(batch).searchIdsByCriteria(criteria.toBuilder().ticketIds(chunk).build()));
        }
        return result;
    }

    public Ticket getByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdOrTechnicalId(idOrTechnicalId, organizationId);
    }

    public int selectMaxTechnicalTicketNumber(String organizationId) {
        return getMapperWithCurrentContext(false).selectMaxTechnicalTicketNumber(organizationId);
    }

    /**
     * With its tracked object links.
     */
    public void insert(Ticket ticket, List<String> trackedObjectIds) {
        // The ticket row goes in first, and its id is then used for every link. trackedObjectIds
        // must not be null; an empty list inserts the ticket alone.
        getMapperWithCurrentContext(false).insert(ticket);
        trackedObjectIds.forEach(trackedObjectId -> getMapperWithCurrentContext(false).insertTicketToTrackedObjectLink(ticket.getId(), trackedObjectId));
    }

    public int update(Ticket ticket) {
        return getMapperWithCurrentContext(false).update(ticket);
    }

    /**
     * left = ticket id, right = tag id.
     */
    public List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds, boolean batch) {
        return selectInParts(ticketIds, getMapperWithCurrentContext(batch)::selectTicketIdToTagIdLinks);
    }
}
