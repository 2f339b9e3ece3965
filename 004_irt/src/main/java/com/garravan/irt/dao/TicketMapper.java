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

    List<String> searchIdsByCriteria(TicketSearchCriteria criteria);

    /**
     * left = ticket id, right = tag id.
     */
    List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds);
}
