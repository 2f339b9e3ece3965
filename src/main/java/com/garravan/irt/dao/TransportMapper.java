/*
 * MyBatis statements for transports, their items and their links to tickets. A filter drives two
 * statements, one page of rows and the total count; CTS lookups give the child ids of a parent and
 * the root of a child; the highest TR-n number of an organization is read for numbering.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Transports are read as plain rows here; TransportDao adds their landscapes and items.
 */
@Mapper
public interface TransportMapper {

    List<Transport> searchByCriteria(TransportSearchCriteria criteria);

    Transport getByIdAndOrganizationId(String id, String organizationId);

    /**
     * The transport whose id or technical id is the given value (the id match first).
     */
    List<Transport> selectByIdOrTechnicalId(String idOrTechnicalId, String organizationId);

    /**
     * One page of the filter, each transport with its landscape's id, name and platform.
     */
    List<Transport> selectTransportsByFilter(TransportFilter filter);

    /**
     * Takes the same TransportFilter as selectTransportsByFilter, so a caller can pair this total
     * with one page of rows.
     */
    int selectCountOfFilteredTransports(TransportFilter filter);

    List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds);

    List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds);

    /**
     * Returns ids only; the child transports are read separately.
     */
    List<String> selectCtsChildTransportIdsByParentId(String parentId);

    /**
     * A single object: null when the child has no root row, as MyBatis returns for a one-row
     * select without a match.
     */
    Transport selectCtsRootTransportByChildId(String childId);

    TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId);

    List<TransportItem> selectTransportItemsByTransportIds(List<String> transportIds);

    int updateTransportItem(TransportItem transportItem);

    int insert(Transport transport);

    int update(Transport transport);

    int insertTransportItem(TransportItem transportItem);

    int insertTransportToTicketLink(String transportId, String ticketId);

    /**
     * The highest number of the organization's technical transport ids "TR-n"; 0 when there is none.
     */
    int selectMaxTechnicalTransportNumber(String organizationId);
}
