/*
 * Declares the MapStruct contract that turns internal transport results into public v1 DTOs. It
 * covers a transport-start result, an import process with its per-object items, and a single item
 * built from an ObjectTransportContext.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper;

import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TicketPublicApiV1Mapper {

    TicketPublicApiV1Mapper INSTANCE = Mappers.getMapper(TicketPublicApiV1Mapper.class);

    StartTransportProcessResultV1 toStartTransportProcessResultV1(StartTransportsResult startTransportsResult);

    ImportProcessResultV1 toImportProcessResultV1(TransportProcess importProcess);

    @Mappings({
            // Expressions are used because the item's property names differ from the context's
            // getters. sourceObjectName comes from getSourceTrackedObjectName, and objectType
            // comes from getSourceTrackedObjectType.
            @Mapping(expression = "java(objectTransportContext.getSourceTrackedObjectName())", target = "sourceObjectName"),
            @Mapping(expression = "java(objectTransportContext.getSourceTrackedObjectType())", target = "objectType")
    })
    ImportProcessResultV1.ImportProcessResultItem toImportProcessResultV1Item(ObjectTransportContext objectTransportContext);
}
