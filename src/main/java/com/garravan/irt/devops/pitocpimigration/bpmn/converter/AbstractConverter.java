/*
 * Base of the BPMN writers: each subclass writes, through convert, the elements for one component
 * into the model held by the context. The helpers let subclasses attach iFlow properties.
 * initializePropertyElementType must run before properties are written, because it declares the
 * ifl prefix on the root element. The flag kept in the context turns any later call into a no-op.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.xml.instance.DomDocument;
import org.camunda.bpm.model.xml.instance.DomElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;

/**
 * Writes part of the iFlow BPMN for a component. iFlow settings are extension elements of the
 * form {@code <ifl:property><key>k</key><value>v</value></ifl:property>}.
 */
public abstract class AbstractConverter {

    public static final String IFL_NAMESPACE = "http:///com.sap.ifl.model/Ifl.xsd";

    /**
     * Each subclass decides which of the three arguments it uses; the main path calls one subclass
     * with a null component and position.
     */
    public abstract void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent,
                                 CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth);

    /**
     * Declares the ifl prefix of the property elements once per model.
     */
    protected void initializePropertyElementType(BpmnConverterContext bpmnConverterContext) {
        if (!bpmnConverterContext.isPropertyElementTypeInitialized()) {
            bpmnConverterContext.getModelInstance().getDocument().getRootElement().registerNamespace("ifl", IFL_NAMESPACE);
            bpmnConverterContext.setPropertyElementTypeInitialized(true);
        }
    }

    protected void addPropertyAsExtensionElement(BpmnConverterContext bpmnConverterContext, ExtensionElements extensionElements, String key, String value) {
        // The property element lives in the ifl namespace and is appended after the properties
        // already there, so the order of calls is the order in the XML.
        ModelElementInstance property = extensionElements.addExtensionElement(IFL_NAMESPACE, "property");
        DomDocument document = bpmnConverterContext.getModelInstance().getDocument();
        // The key and value children are created without a namespace, so they carry no ifl prefix.
        DomElement keyElement = document.createElement(null, "key");
        keyElement.setTextContent(key);
        DomElement valueElement = document.createElement(null, "value");
        // A null value becomes an empty value element instead of one with no text node.
        valueElement.setTextContent(value == null ? "" : value);
        property.getDomElement().appendChild(keyElement);
        property.getDomElement().appendChild(valueElement);
    }
}
