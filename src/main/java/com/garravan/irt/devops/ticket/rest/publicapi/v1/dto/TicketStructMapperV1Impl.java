/*
 * Implements the v1 ticket mapper by copying fields one by one. Each method returns null for null
 * input, creates the target object and copies properties using the renames declared on the
 * interface. The list method delegates each element to ticketToTicketV1. Enums leave as their
 * constant names, and resolve operations go through an explicit switch.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TicketStructMapperV1Impl implements TicketStructMapperV1 {

    @Override
    public TicketV1 ticketToTicketV1(Ticket ticket) {
        if ( ticket == null ) {
            return null;
        }

        TicketV1 ticketV1 = new TicketV1();

        ticketV1.setDescription( ticket.getDescriptionLog() );
        ticketV1.setId( ticket.getId() );
        ticketV1.setTechnicalTicketId( ticket.getTechnicalTicketId() );
        ticketV1.setName( ticket.getName() );
        ticketV1.setExternalTicketId( ticket.getExternalTicketId() );
        ticketV1.setExternalTicketLink( ticket.getExternalTicketLink() );
        ticketV1.setTestingTemplateId( ticket.getTestingTemplateId() );
        ticketV1.setReleaseId( ticket.getReleaseId() );
        // Enum fields are exposed as their name() strings. A null enum leaves the DTO field unset
        // instead of causing a NullPointerException.
        if ( ticket.getTicketType() != null ) {
            ticketV1.setTicketType( ticket.getTicketType().name() );
        }
        if ( ticket.getStatus() != null ) {
            ticketV1.setStatus( ticket.getStatus().name() );
        }
        ticketV1.setAssigneeEmail( ticket.getAssigneeEmail() );
        ticketV1.setCreationDate( ticket.getCreationDate() );
        ticketV1.setCreatedBy( ticket.getCreatedBy() );

        // The set is copied into a new LinkedHashSet, so the DTO does not share the entity's
        // collection, and the copy keeps the source set's iteration order. A null set leaves the
        // field unset.
        Set<String> set = ticket.getTargetSystemsToApplyImport();
        if ( set != null ) {
            ticketV1.setTargetSystemsToApplyImport( new LinkedHashSet<String>( set ) );
        }
        ticketV1.setReadyForImport( ticket.isReadyForImport() );

        return ticketV1;
    }

    @Override
    public List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets) {
        if ( tickets == null ) {
            return null;
        }

        // The list is presized to the input size, and elements map one to one in order. A null
        // element becomes a null entry at the same index, because ticketToTicketV1 returns null
        // for null.
        List<TicketV1> list = new ArrayList<TicketV1>( tickets.size() );
        for ( Ticket ticket : tickets ) {
            list.add( ticketToTicketV1( ticket ) );
        }

        return list;
    }

    @Override
    public CreateTicketRequest createTicketRequestV1ToCreateTicketRequest(CreateTicketRequestV1 createTicketRequestV1) {
        if ( createTicketRequestV1 == null ) {
            return null;
        }

        CreateTicketRequest createTicketRequest = new CreateTicketRequest();

        // trackedObjectIds feed cttProObjectIds as a copied list, not a shared one. A null list
        // leaves that field unset rather than empty.
        List<String> list = createTicketRequestV1.getTrackedObjectIds();
        if ( list != null ) {
            createTicketRequest.setCttProObjectIds( new ArrayList<String>( list ) );
        }
        createTicketRequest.setDescriptionLog( createTicketRequestV1.getDescription() );
        createTicketRequest.setTargetLandscapeId( createTicketRequestV1.getLandscapeId() );
        createTicketRequest.setName( createTicketRequestV1.getName() );
        createTicketRequest.setAssigneeEmail( createTicketRequestV1.getAssigneeEmail() );
        createTicketRequest.setReleaseId( createTicketRequestV1.getReleaseId() );
        createTicketRequest.setExternalTicketId( createTicketRequestV1.getExternalTicketId() );
        createTicketRequest.setExternalTicketLink( createTicketRequestV1.getExternalTicketLink() );

        // Set unconditionally, so every request mapped here becomes a DEVELOPMENT ticket whatever
        // the caller sent.
        createTicketRequest.setTicketType( TicketType.DEVELOPMENT );

        return createTicketRequest;
    }

    @Override
    public TicketTransition toTicketTransition(ResolveTicketRequestV1.Operation operation) {
        if ( operation == null ) {
            return null;
        }

        TicketTransition ticketTransition;

        // Each operation constant maps to the transition of the same name. Any constant other than
        // RESOLVE or CANCEL reaches the default and throws IllegalArgumentException instead of
        // returning null.
        switch ( operation ) {
            case RESOLVE: ticketTransition = TicketTransition.RESOLVE;
            break;
            case CANCEL: ticketTransition = TicketTransition.CANCEL;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + operation );
        }

        return ticketTransition;
    }
}
