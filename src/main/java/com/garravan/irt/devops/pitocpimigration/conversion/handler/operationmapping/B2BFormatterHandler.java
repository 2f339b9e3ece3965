/*
 * Inserts fixed-name script elements around a mapping step. Call addBefore, use its result as the
 * mapping step's parent, then pass the mapping's element to addAfter, so the chain reads
 * converter, mapping, converter.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

/**
 * EDI formatting around a message mapping that reads or writes EDI envelope segments: EDI to XML
 * before it, XML to EDI after it.
 */
public class B2BFormatterHandler {

    public CPIFlowComponent addBefore(MainProcessConversionResult result, CPIFlowComponent parentVertex, B2BMessageMappingData b2BMessageMappingData) {
        CPIFlowComponent converter = new CPIFlowComponent(CPIComponentType.SCRIPT, "EDI to XML Converter");
        // The target element name and namespace come from the mapping data and are stored
        // unchanged.
        converter.getProperties().put("targetMessageElementName", b2BMessageMappingData.getTargetMessageElementName());
        converter.getProperties().put("targetMessageElementNamespace", b2BMessageMappingData.getTargetMessageElementNamespace());
        return ConversionUtils.addNextVertex(result, parentVertex, converter);
    }

    public CPIFlowComponent addAfter(MainProcessConversionResult result, CPIFlowComponent parentVertex) {
        // Carries no properties; the after-step is known only by its fixed name.
        return ConversionUtils.addNextVertex(result, parentVertex, new CPIFlowComponent(CPIComponentType.SCRIPT, "XML to EDI Converter"));
    }
}
