/*
 * MapStruct mapper from RecordingConfigurationV1 to IntegrationObject.RecordingConfiguration.
 * INSTANCE comes from Mappers.getMapper, which loads RecordingConfigurationStructMapperV1Impl.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps the public API v1 recording configuration to the internal one. Returns null for null
 * input.
 */
@Mapper
public interface RecordingConfigurationStructMapperV1 {

    RecordingConfigurationStructMapperV1 INSTANCE = Mappers.getMapper(RecordingConfigurationStructMapperV1.class);

    IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 recordingConfigurationV1);
}
