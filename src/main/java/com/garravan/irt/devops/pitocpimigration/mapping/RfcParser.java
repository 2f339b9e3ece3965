/*
 * Replaces PI RFC lookup bricks of a mapping with calls into one generated Groovy script named
 * after the mapping. It finds the bricks, writes one pass-through stub for each distinct RFC,
 * repoints every brick at the script, and registers the script. The registry, when set through
 * withSharedArtifactRegistry, can replace the generated text with a shared script from the tenant.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * RFC lookups of a PI mapping (function bricks of namespace "rfc", fname the RFC) have no CPI
 * counterpart: each becomes a call of a function of the same name in the script
 * "<mapping>Lookup", which passes its input on until the user writes the lookup (the conversion
 * asks for that). A shared script of that name on the CPI tenant is reused when the registry finds
 * one.
 */
public class RfcParser {

    private final Element mappingToolElement;
    private final String mappingName;
    /**
     * Stays null unless withSharedArtifactRegistry is called; the shared script lookup is then
     * skipped.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;
    private String piMessageMappingName;

    public RfcParser(Element mappingToolElement, String mappingName) {
        this.mappingToolElement = mappingToolElement;
        this.mappingName = mappingName;
    }

    /**
     * The registry may be null.
     */
    public RfcParser withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String piMessageMappingName) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.piMessageMappingName = piMessageMappingName;
        return this;
    }

    /**
     * Rewrites the RFC bricks and adds the lookup script to the scripts when there is one.
     */
    public void processRfcBrickElements(Map<String, ScriptOutput> userDefinedFunctionsGroovyScripts) {
        // Searches the whole mapping document, whatever its namespaces; with no RFC brick, no
        // script is added to the map.
        List<Element> rfcBricks = XmlJdom2Utils.getElementsByXPath(mappingToolElement, "//*[local-name()='brick'][@type='Func' and @fns='rfc']");
        if (rfcBricks.isEmpty()) {
            return;
        }
        // Example: mapping "MM_Order" gives the script "MM_OrderLookup", and every RFC brick's fns
        // becomes that name.
        String scriptName = mappingName + "Lookup";
        // Each RFC maps to itself, because the stub function takes the RFC's name; the insertion
        // order keeps the stubs in the order the bricks first appear.
        Map<String, String> rfcToFunctionName = new LinkedHashMap<>();
        StringBuilder script = new StringBuilder("import com.sap.it.api.mapping.*\n");
        for (Element brick : rfcBricks) {
            String rfc = brick.getAttributeValue("fname");
            // put returns null only on the first occurrence of an RFC, so two bricks calling Z_GET
            // and one calling Z_SET give two stubs, not three.
            if (rfcToFunctionName.put(rfc, rfc) == null) {
                script.append(String.format("%n// Looks up %s; write the call of the RFC here%ndef String %s(String input, MappingContext container) {%n    return input%n}%n", rfc, rfc));
            }
            // Every brick is repointed, including those whose RFC already has a stub, so all calls
            // resolve to the one script.
            brick.setAttribute("fns", scriptName);
        }
        String scriptContent = script.toString();
        // A shared script replaces the whole generated text, but the RFC-to-function map is still
        // the generated one.
        if (sharedArtifactRegistry != null) {
            byte[] sharedScript = sharedArtifactRegistry.matchWithSharedArtifact(scriptName + ".groovy", TrackedObjectType.SCRIPT, piMessageMappingName,
                TrackedObjectType.MESSAGE_MAPPING);
            if (sharedScript != null) {
                scriptContent = new String(sharedScript, StandardCharsets.UTF_8);
            }
        }
        // Keyed by script name, so an existing entry of the same name in the caller's map is
        // replaced.
        userDefinedFunctionsGroovyScripts.put(scriptName, new ScriptOutput(scriptName, scriptContent, rfcToFunctionName));
    }
}
