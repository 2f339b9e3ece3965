/*
 * MyBatis statements for tickets of an organization and their links to tracked objects and tags.
 * The search returns ids only; a technical id of the form T-n can stand in for an id on lookup,
 * and the highest such number is read, e.g. 41 when T-41 is the highest.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TicketMapper {

    Ticket getByIdAndOrganizationId(String id, String organizationId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId);

    /**
     * Full tickets need a separate read per id, such as getByIdAndOrganizationId.
     */
    List<String> searchIdsByCriteria(TicketSearchCriteria criteria);

    /**
     * left = ticket id, right = tag id.
     */
    List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds);

    int insert(Ticket ticket);

    int update(Ticket ticket);

    int insertTicketToTrackedObjectLink(String ticketId, String trackedObjectId);

    /**
     * The ticket with that technical id (or, failing that, that id) in the organization.
     */
    Ticket getByIdOrTechnicalId(String idOrTechnicalId, String organizationId);

    /**
     * The highest number of the organization's technical ticket ids "T-n"; 0 when there is none.
     */
    int selectMaxTechnicalTicketNumber(String organizationId);
}
