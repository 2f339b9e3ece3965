/*
 * MapStruct interface mapping a test configuration update request to
 * IntegrationObject.TestConfiguration. INSTANCE comes from Mappers.getMapper, which loads the
 * class named TestConfigurationStructMapperImpl. With no Mapping annotations, properties map by
 * matching names.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.model.IntegrationObject;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps a test configuration update request to the configuration stored on the integration
 * object. Returns null for null input.
 */
@Mapper
public interface TestConfigurationStructMapper {

    TestConfigurationStructMapper INSTANCE = Mappers.getMapper(TestConfigurationStructMapper.class);

    IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest);
}
