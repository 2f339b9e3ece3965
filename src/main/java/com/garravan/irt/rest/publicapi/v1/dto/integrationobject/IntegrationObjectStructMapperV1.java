/*
 * MapStruct mapper turning the public API message header into the internal MessageHeaderID.
 * INSTANCE comes from Mappers.getMapper, which loads the Impl class.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps the public API v1 shapes of integration objects to the internal ones. Returns null for
 * null input.
 */
@Mapper
public interface IntegrationObjectStructMapperV1 {

    IntegrationObjectStructMapperV1 INSTANCE = Mappers.getMapper(IntegrationObjectStructMapperV1.class);

    MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1);
}
