/*
 * Appends one message mapping step after a parent vertex and returns it as the new tail. The step,
 * its mappingname property and its resource path all come from the entity's short name.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;

/**
 * A message mapping step that runs the converted CPI message mapping of the same name.
 */
public class MessageMappingHandler {

    public CPIFlowComponent addMessageMapping(MainProcessConversionResult result, CPIFlowComponent parentVertex, MessageMappingEntity messageMappingEntity) {
        CPIFlowComponent mapping = new CPIFlowComponent(CPIComponentType.MESSAGE_MAPPING, messageMappingEntity.getShortName());
        mapping.getProperties().put("mappingname", messageMappingEntity.getShortName());
        mapping.getProperties().put("mappinguri", String.format("dir://mmap/src/main/resources/mapping/%s.mmap", messageMappingEntity.getShortName()));
        return ConversionUtils.addNextVertex(result, parentVertex, mapping);
    }
}
