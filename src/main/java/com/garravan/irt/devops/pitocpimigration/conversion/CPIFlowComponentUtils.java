/*
 * Builds a content modifier element from a ContentModifier's settings. The element is returned
 * without being attached, so the caller adds it to a graph, for example with
 * ConversionUtils.addNextVertex.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;

public final class CPIFlowComponentUtils {

    private CPIFlowComponentUtils() {
    }

    /**
     * A content modifier step with the iFlow properties of the given content modifier.
     */
    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String name) {
        CPIFlowComponent component = new CPIFlowComponent(CPIComponentType.CONTENT_MODIFIER, name);
        // A missing body type is stored as an empty string; any other is stored as its enum
        // constant name in lower case.
        component.getProperties().put("bodyType", contentModifier.getBodyType() == null ? "" : contentModifier.getBodyType().name().toLowerCase());
        component.getProperties().put("propertyTable", contentModifier.getPropertyTable());
        component.getProperties().put("headerTable", contentModifier.getHeaderTable());
        component.getProperties().put("wrapContent", contentModifier.getWrapContent());
        return component;
    }
}
