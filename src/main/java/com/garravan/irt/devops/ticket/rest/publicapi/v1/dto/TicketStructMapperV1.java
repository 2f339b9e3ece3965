/*
 * Declares the MapStruct contract between the internal ticket model and the public v1 DTOs.
 * Tickets and ticket lists go out as TicketV1. Incoming create requests become a
 * CreateTicketRequest, and resolve operations become a TicketTransition.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TicketStructMapperV1 {

    /**
     * Shared instance obtained from MapStruct's factory, which loads the implementing class, so
     * callers use INSTANCE instead of constructing a mapper.
     */
    TicketStructMapperV1 INSTANCE = Mappers.getMapper(TicketStructMapperV1.class);

    @Mapping(source = "descriptionLog", target = "description")
    TicketV1 ticketToTicketV1(Ticket ticket);

    List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets);

    /**
     * Renames fields between the v1 request and the internal request. ticketType is not read from
     * the input but fixed to DEVELOPMENT for every request mapped here.
     */
    @Mappings({
            @Mapping(source = "trackedObjectIds", target = "cttProObjectIds"),
            @Mapping(source = "description", target = "descriptionLog"),
            @Mapping(constant = "DEVELOPMENT", target = "ticketType", resultType = TicketType.class),
            @Mapping(source = "landscapeId", target = "targetLandscapeId")
    })
    CreateTicketRequest createTicketRequestV1ToCreateTicketRequest(CreateTicketRequestV1 createTicketRequestV1);

    TicketTransition toTicketTransition(ResolveTicketRequestV1.Operation operation);
}
