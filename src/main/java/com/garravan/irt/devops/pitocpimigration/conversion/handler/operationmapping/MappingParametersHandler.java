/*
 * Turns the name/value parameters of a PI mapping into one content modifier step and appends it
 * after a given vertex. The method returns the new tail, so the caller can chain the mapping steps
 * after it. Each parameter becomes a row that creates a constant String property. The body type is
 * NONE, and the header table and wrap content are empty. The graph changes only through
 * ConversionUtils.addNextVertex on the shared conversion result.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The parameters of a PI mapping become exchange properties, set by a content modifier before the
 * mapping runs.
 */
public class MappingParametersHandler {

    /**
     * Without parameters nothing is added and the parent stays the tail. The name defaults to
     * "Mapping Parameters".
     */
    public CPIFlowComponent addContentModifierWithParametersIfNecessary(MainProcessConversionResult result,
                                                                        Map<String, String> mappingParameters,
                                                                        CPIFlowComponent parentVertex,
                                                                        String componentName) {
        // A null map and an empty map are handled the same way, so callers need no check of their
        // own.
        if (mappingParameters == null || mappingParameters.isEmpty()) {
            return parentVertex;
        }
        StringBuilder propertyTable = new StringBuilder();
        // Rows follow the map's iteration order. A null value becomes an empty Value cell. Name
        // and value are XML-escaped because they are spliced into XML text, so a value a<b is
        // written as a&lt;b.
        mappingParameters.forEach((name, value) -> propertyTable.append(String.format(
            "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'>java.lang.String</cell></row>",
            StringEscapeUtils.escapeXml10(StringUtils.defaultString(value)), StringEscapeUtils.escapeXml10(name))));
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.NONE)
            .propertyTable(propertyTable.toString())
            .headerTable("")
            .wrapContent("")
            .build();
        // A null or blank componentName falls back to the default name. The returned modifier
        // becomes the parent of whatever the caller adds next.
        return ConversionUtils.addNextVertex(result, parentVertex,
            CPIFlowComponentUtils.createContentModifier(contentModifier, StringUtils.defaultIfBlank(componentName, "Mapping Parameters")));
    }
}
