/*
 * Turns the user-defined functions of a PI function library, or the local functions of a message
 * mapping, into one Groovy script. parsePayload reads each functionmodel element into a
 * FunctionData, has FunctionBuilder write it, and records its key under its name. For local
 * functions it then reports mapping calls to keys it didn't find. The optional registry can swap
 * in a shared script. The with-methods configure the parser and must come before parsePayload,
 * since the script name comes only from withSharedArtifactRegistry.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Turns the user-defined functions of a PI function library or of a message mapping's local
 * functions into one Groovy script. Each function is a functionmodel element (at any depth, in any
 * namespace) with attributes name and key (the key mapping bricks call it by; the name when
 * absent), argument elements (name, type: see FunctionData) and the Java body in implementation.
 * A shared script of the same name on the CPI tenant, when the registry finds one to reuse, is
 * taken as the script text.
 */
public class UserDefinedFunctionParser {

    private final FunctionBuilder functionBuilder;
    private final MigrationLogData migrationLogData;
    /**
     * Null unless withSharedArtifactRegistry is given one; the shared script lookup is then
     * skipped.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;
    /**
     * Set only by withSharedArtifactRegistry; it names both the ScriptOutput and the shared script
     * looked up as "<scriptName>.groovy".
     */
    private String scriptName;
    private String piObjectName;
    /**
     * Defaults to FUNCTION_LIBRARY through the three-argument overload; the four-argument form
     * lets local functions of a mapping be matched under another type.
     */
    private TrackedObjectType piObjectType;
    /**
     * Null unless withSourcePiMessageMappingPayloadAndLibstorageEntryName is called;
     * missing-function reporting is then skipped.
     */
    private Document sourcePiMessageMappingPayload;
    private String libstorageEntryName;

    public UserDefinedFunctionParser(FunctionBuilder functionBuilder, MigrationLogData migrationLogData) {
        this.functionBuilder = functionBuilder;
        this.migrationLogData = migrationLogData;
    }

    /**
     * The script of a function library; the registry may be null.
     */
    public UserDefinedFunctionParser withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String scriptName, String piObjectName) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, scriptName, piObjectName, TrackedObjectType.FUNCTION_LIBRARY);
    }

    public UserDefinedFunctionParser withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String scriptName, String piObjectName,
                                                                TrackedObjectType piObjectType) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.scriptName = scriptName;
        this.piObjectName = piObjectName;
        this.piObjectType = piObjectType;
        return this;
    }

    /**
     * For local functions: the mapping whose bricks call them under the libstorage entry's name, so
     * a call of a function the storage lacks is reported.
     */
    public UserDefinedFunctionParser withSourcePiMessageMappingPayloadAndLibstorageEntryName(Document sourcePiMessageMappingPayload, String libstorageEntryName) {
        this.sourcePiMessageMappingPayload = sourcePiMessageMappingPayload;
        this.libstorageEntryName = libstorageEntryName;
        return this;
    }

    /**
     * Builds the script from all functionmodel elements in document order and returns it with the
     * key-to-name map and the parsed functions.
     */
    public ScriptOutput parsePayload(byte[] payload) {
        Document document;
        try {
            document = XmlJdom2Utils.getDocument(payload);
        } catch (Exception ex) {
            // Any parse failure becomes an IllegalArgumentException naming the PI object, with the
            // original cause kept.
            throw new IllegalArgumentException(String.format("Can't parse user-defined functions of %s: %s", piObjectName, ex.getMessage()), ex);
        }
        List<FunctionData> functions = new ArrayList<>();
        Map<String, String> piFunctionKeyToNameMap = new LinkedHashMap<>();
        // The import gives the generated functions the MappingContext and Output types that
        // FunctionBuilder's signatures use.
        StringBuilder script = new StringBuilder("import com.sap.it.api.mapping.*\n");
        // Matches by local name at any depth, so namespace prefixes and nesting in the payload
        // don't matter.
        for (Element functionModel : XmlJdom2Utils.getElementsByXPath(document, "//*[local-name()='functionmodel']")) {
            FunctionData function = new FunctionData();
            function.setFunctionName(functionModel.getAttributeValue("name"));
            function.setFunctionKey(functionModel.getAttributeValue("key", function.getFunctionName()));
            // Only direct argument children are read, in document order, which becomes the Groovy
            // parameter order; a missing type counts as "0", a plain input.
            for (Element argument : XmlJdom2Utils.getElementsByXPath(functionModel, "*[local-name()='argument']")) {
                function.getFunctionParameters().add(new FunctionData.FunctionParameter(argument.getAttributeValue("name"), argument.getAttributeValue("type", "0")));
            }
            // A function without an implementation element gets an empty body rather than failing.
            function.setImplementation(XmlJdom2Utils.getSingleElementByXPath(functionModel, "*[local-name()='implementation']").map(Element::getText).orElse(""));
            functions.add(function);
            // Two functions with the same key both go into the script, but the map keeps only the
            // later name for that key.
            piFunctionKeyToNameMap.put(function.getFunctionKey(), function.getFunctionName());
            script.append('\n').append(functionBuilder.build(function));
        }
        // Runs before the shared script swap, so calls to missing functions are reported even when
        // a shared script replaces the generated one.
        reportCallsOfMissingFunctions(piFunctionKeyToNameMap);
        String scriptContent = script.toString();
        if (sharedArtifactRegistry != null) {
            byte[] sharedScript = sharedArtifactRegistry.matchWithSharedArtifact(scriptName + ".groovy", TrackedObjectType.SCRIPT, piObjectName, piObjectType);
            if (sharedScript != null) {
                scriptContent = new String(sharedScript, StandardCharsets.UTF_8);
            }
        }
        // The map and function list always describe the parsed payload, even when the text came
        // from a shared script.
        return new ScriptOutput(scriptName, scriptContent, piFunctionKeyToNameMap, functions);
    }

    /**
     * Logs one ERROR per distinct fname that the mapping's bricks call under the libstorage entry
     * but that no parsed function has as its key. Example: bricks calling f1, f1 and f2 with only
     * f1 defined give a single message, for f2. Nothing is logged when no source mapping was
     * given.
     */
    private void reportCallsOfMissingFunctions(Map<String, String> piFunctionKeyToNameMap) {
        if (sourcePiMessageMappingPayload == null) {
            return;
        }
        XmlJdom2Utils.getElementsByXPath(sourcePiMessageMappingPayload, String.format("//*[local-name()='brick'][@type='Func' and @fns='%s']", libstorageEntryName))
            .stream()
            .map(brick -> brick.getAttributeValue("fname"))
            .filter(fname -> !piFunctionKeyToNameMap.containsKey(fname))
            .distinct()
            .forEach(fname -> MigrationLogger.addMessage(migrationLogData, MigrationLogType.ERROR, MigrationLogStage.MAPPING_CONVERSION,
                String.format("The mapping calls the local function %s, which it doesn't define", fname), piObjectName));
    }
}
