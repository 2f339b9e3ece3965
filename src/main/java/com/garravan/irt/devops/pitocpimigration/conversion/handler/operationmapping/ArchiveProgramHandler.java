/*
 * Turns one mapping program into a script element and links it after the current tail of the
 * graph. The program's short name both names the element and selects the script resource, so the
 * resource map must be keyed by short name.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

import java.util.Map;

/**
 * A script step for an imported archive or an ABAP mapping. An archive with a CPI script resource
 * calls that script's function; any other step is left for the user to complete.
 */
public class ArchiveProgramHandler {

    public CPIFlowComponent addScript(MainProcessConversionResult result,
                                      CPIFlowComponent parentVertex,
                                      MappingProgram mappingProgram,
                                      Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        CPIFlowComponent script = new CPIFlowComponent(CPIComponentType.SCRIPT, mappingProgram.getShortName());
        // With no entry under the short name, the element is still added, only without script
        // properties.
        CpiScriptResource cpiScriptResource = archiveProgramNameToCpiScriptResourceMap.get(mappingProgram.getShortName());
        if (cpiScriptResource != null) {
            script.getProperties().put("script", cpiScriptResource.getScriptName());
            script.getProperties().put("scriptFunction", cpiScriptResource.getScriptFunctionName());
            script.getProperties().put("scriptBundleId", cpiScriptResource.getScriptCollectionName());
        }
        // Returned as the new tail. The edge to it stays unnamed, since a script is neither a
        // router nor a multicast.
        return ConversionUtils.addNextVertex(result, parentVertex, script);
    }
}
