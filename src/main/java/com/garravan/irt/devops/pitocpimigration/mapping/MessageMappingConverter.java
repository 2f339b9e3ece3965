/*
 * Converts one PI message mapping, given as a descriptor XML and a mapping-tool payload, into a
 * CPI message-mapping file plus the XSD, WSDL and Groovy files it depends on. The fluent with*
 * methods parse dependent objects and function libraries into instance maps. convert() then reads
 * those maps and does one of two things: it reuses a mapping found in the shared artifact
 * registry, or it rewrites the descriptor's idInfo, generic links and XiTrafo content.
 * withMigrationLogData should be called first, because parsers built by later with* calls capture
 * the log data current at that moment. convert() mutates the collected maps.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.DataTypeSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.ExternalDefinitionSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.ExtractedSchema;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.IDocSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.MessageTypeSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.RfcMessageSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;

@Slf4j
public class MessageMappingConverter extends ResourceConverter {

    /**
     * Despite the ELEMENT suffix, TYPE_ID and VERSION are used as attribute names on link key
     * elements. VERSION is also used as an element name when idInfo is rebuilt.
     */
    private static final String TYPE_ID_ELEMENT_NAME = "typeID";
    private static final String ELEMENT_ELEMENT_NAME = "element";

    private static final String VERSION_ELEMENT_NAME = "version";
    private static final String OID_ATTRIBUTE_NAME = "oid";
    private static final String CAPTION_ATTRIBUTE_NAME = "caption";

    /**
     * Matching by local-name() makes this path independent of the prefix the payload uses. It
     * selects the namespace property elements whose name attribute
     * processMessageTypesNameSpacesAndDeleteMessageTypeSchemas may rename.
     */
    private static final String NAMESPACES_PROPERTIES_XPATH = "//*[local-name()='transformation']/*[local-name()='namespaces']/*[local-name()='properties']/*[local-name()='property']";

    /**
     * This name is used in three ways. It is the key of the generated script in
     * userDefinedFunctionsGroovyScripts, which becomes MappingParameters.groovy in the result. It
     * is also the fns value of getHeader bricks and the name looked up in the registry.
     */
    private static final String MAPPING_PARAMETERS = "MappingParameters";
    /**
     * For external WSDL messages in this namespace, a root message value such as "X.Y" is cut to
     * "Y" and the namespace element is emptied.
     */
    private static final String SAP_IDOC_MESSAGES_NAMESPACE = "urn:sap-com:document:sap:idoc:messages";

    /**
     * checkImports compares each line of the imports text with these strings by exact equality.
     * handleLocalFunctions writes exactly these six lines, so an entry rewritten there produces no
     * advice message.
     */
    private static final List<String> DEFAULT_IMPORTS =
        Arrays.asList(
            "import com.sap.aii.mapping.api.*;",
            "import com.sap.aii.mapping.lookup.*;",
            "import com.sap.aii.mappingtool.tf7.rt.*;",
            "import java.io.*;",
            "import java.lang.reflect.*;",
            "import java.util.*;"
        );

    /**
     * Group 1 captures the prefix bound to the WSDL 1.1 namespace URI, with or without a trailing
     * slash. For xmlns:wsdl="…" it is "wsdl". For a default declaration xmlns="…" it is empty.
     */
    private static final Pattern WSDL_NAMESPACE_PATTERN = Pattern.compile("xmlns:?([^=]*)=\"(?>http://schemas\\.xmlsoap\\.org/wsdl/?)\"");

    /**
     * Raw descriptor bytes containing idInfo, generic and XiTrafo. convert() parses them into a
     * new document and edits that document, so the bytes stored here are what the getter returns.
     */
    @Getter
    private final byte[] piMessageMappingDescriptor;

    /**
     * Raw mapping-tool payload. In the rewrite path its root element is cloned into a new MetaData
     * child of XiTrafo.
     */
    @Getter
    private final byte[] piMessageMappingPayload;

    /**
     * May be null. Each direct use here either checks for null first or runs only after the
     * registry has already returned a non-null payload. When it is null, nothing is reused.
     */
    private final SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Name used as the PI-side key when matching shared artifacts. Output file names instead come
     * from the name read from the descriptor's idInfo key inside convert().
     */
    private final String piMessageMappingName;

    /**
     * XSD payloads keyed by their owning ESR object: data types, IDocs, RFC messages, message
     * types and non-WSDL external definitions. During convert() data-type includes are rewritten,
     * linked schemas may gain a root element, and message-type entries are removed before the rest
     * are emitted as .xsd files.
     */
    private final Map<ESRObject, byte[]> dependentSchemas;
    /**
     * WSDL payloads keyed by owning object. They come from WSDL-backed external definitions and
     * from message types with WSDL, and are emitted with a .wsdl extension.
     * processMessageTypeLinkElementWsdl resolves links against these keys.
     */
    private final Map<ESRObject, byte[]> wsdlPayloads;
    /**
     * Keys are script names without ".groovy". Insertion order is kept because
     * addLinksToFunctionLibraries numbers the kpos and pos attributes in iteration order.
     */
    private final Map<String, ScriptOutput> userDefinedFunctionsGroovyScripts;
    /**
     * Maps a short script name to the full script name used as a key above. For libraries the
     * short name is the ESR object name; for local functions it is the parsed script's file name.
     */
    private final Map<String, String> shortScriptNameToFullScriptName;
    /**
     * Filled from each entity's external message ids. A later entity listing the same id
     * overwrites the earlier one.
     */
    private final Map<String, ExternalDefinitionEntity> externalMessageIdToExternalDefinitionEntity;
    /**
     * Keyed by PiFunctionLibrary object id. replaceFunctionKeysByFunctionNames uses it to decide,
     * per brick, whether its fns resolves to a registered library.
     */
    private final Map<String, PiFunctionLibrary> oidToPiFunctionLibraryMap;
    /**
     * Libstorage entry name mapped either to a function library oid, set by
     * processFunctionLibraryLinkElement, or to the local functions script file name, set by
     * handleLocalFunctions. A brick's fns attribute is looked up here first.
     */
    private final Map<String, String> libstorageEntryNameToFunctionLibraryOidOrLocalFunctionsScriptName;

    /**
     * Mutable and possibly null. Parsers and extractors created by other with* methods receive the
     * value current when they are called, not the value at convert() time.
     */
    private MigrationLogData migrationLogData;

    /**
     * Only the descriptor and payload are asserted non-null. The name and registry are accepted as
     * given, and a null registry disables all shared-artifact reuse.
     */
    public MessageMappingConverter(byte[] piMessageMappingDescriptor, byte[] piMessageMappingPayload, String piMessageMappingName, SharedArtifactRegistry sharedArtifactRegistry) {
        super(piMessageMappingName, piMessageMappingPayload);
        Assert.notNull(piMessageMappingDescriptor, "PI Message mapping descriptor must be defined");
        Assert.notNull(piMessageMappingPayload, "PI Message mapping payload must be defined");
        this.piMessageMappingDescriptor = piMessageMappingDescriptor;
        this.piMessageMappingPayload = piMessageMappingPayload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.piMessageMappingName = piMessageMappingName;
        this.dependentSchemas = new HashMap<>();
        this.wsdlPayloads = new HashMap<>();
        this.userDefinedFunctionsGroovyScripts = new LinkedHashMap<>();
        this.shortScriptNameToFullScriptName = new HashMap<>();
        this.externalMessageIdToExternalDefinitionEntity = new HashMap<>();
        this.oidToPiFunctionLibraryMap = new HashMap<>();
        this.libstorageEntryNameToFunctionLibraryOidOrLocalFunctionsScriptName = new HashMap<>();
    }

    /**
     * Ignored when the entity or its XI object payload is null. There are three cases. With a
     * separate external WSDL payload, that payload, adjusted by WsdlPayloadModifier, goes into
     * wsdlPayloads. A WSDL-category definition without one stores the extracted definitions into
     * wsdlPayloads. Any other category stores the extracted schema into dependentSchemas. The
     * metadata must be non-null because it is dereferenced directly.
     */
    public MessageMappingConverter withExternalDefinition(ExternalDefinitionEntity externalDefinitionEntity) {
        if (externalDefinitionEntity == null || externalDefinitionEntity.getXiObjectPayload() == null) {
            return this;
        }
        ExternalDefinitionCategory category = externalDefinitionEntity.getExternalDefinitionMetadata().getCategory();
        ExtractedSchema extractedSchema;
        // In this branch the extraction is needed only for its owning object, which becomes the
        // map key. The stored bytes come from the separate WSDL payload.
        if (externalDefinitionEntity.getExternalWsdlPayload() != null) {
            extractedSchema = new ExternalDefinitionSchemaExtractor().extract(
                externalDefinitionEntity.getXiObjectPayload(),
                ExternalDefinitionCategory.WSDL.equals(category) ?
                    "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='definitions']" :
                    "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='schema']"
            );
            // The registry lookup name is the owning object's .wsdl file name. When the registry
            // holds a reusable file under that name, adjustWsdlPayload may return it instead of
            // the given bytes.
            WsdlPayloadModifier wsdlPayloadModifier = new WsdlPayloadModifier()
                .withSharedArtifactRegistry(
                    sharedArtifactRegistry,
                    MigrationUtils.buildScriptFullName(extractedSchema.getOwningObject(), "wsdl"),
                    externalDefinitionEntity.getExternalDefinitionMetadata().getName()
                );
            byte[] wsdlPayload = wsdlPayloadModifier.adjustWsdlPayload(externalDefinitionEntity.getExternalWsdlPayload());
            // Keyed by owning object, so two entities resolving to the same object keep only the
            // last payload.
            this.wsdlPayloads.put(extractedSchema.getOwningObject(), wsdlPayload);
        } else {
            // Defaults to xsd and switches to wsdl only for WSDL-category definitions. The
            // extension also tells the extractor which registry name to match.
            String extension = "xsd";
            if (ExternalDefinitionCategory.WSDL.equals(category)) {
                extension = "wsdl";
                extractedSchema = new ExternalDefinitionSchemaExtractor()
                    .withSharedArtifactRegistry(sharedArtifactRegistry, extension)
                    .extract(
                        externalDefinitionEntity.getXiObjectPayload(),
                        "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='definitions']"
                    );
                this.wsdlPayloads.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
            } else {
                extractedSchema = new ExternalDefinitionSchemaExtractor()
                    .withSharedArtifactRegistry(sharedArtifactRegistry, extension)
                    .extract(
                        externalDefinitionEntity.getXiObjectPayload(),
                        "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='schema']"
                    );
                this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
            }
        }
        // These ids are the oid values that ifmextmes link keys carry.
        // processExternalMessageLinkElement resolves each link through this map.
        for (String externalMessageId : externalDefinitionEntity.getExternalDefinitionMetadata().getExternalMessageIds()) {
            this.externalMessageIdToExternalDefinitionEntity.put(externalMessageId, externalDefinitionEntity);
        }
        return this;
    }

    /**
     * A null or empty list is a no-op. Each element goes through withExternalDefinition in list
     * order, so later duplicates win.
     */
    public MessageMappingConverter withExternalDefinitions(List<ExternalDefinitionEntity> externalDefinitionPayloads) {
        if (!CollectionUtils.isEmpty(externalDefinitionPayloads)) {
            externalDefinitionPayloads.forEach(this::withExternalDefinition);
        }
        return this;
    }

    /**
     * Wraps the payload as a library in the Groovy-script mode. The ESR object then becomes one
     * Groovy script in the output.
     */
    @Deprecated
    public MessageMappingConverter withFunctionLibrary(ESRObject functionLibraryEsrObject, byte[] functionLibraryPayload) {
        PiFunctionLibrary piFunctionLibrary = new PiFunctionLibrary(
            PiFunctionLibrary.Mode.GARRAVAN_GROOVY_SCRIPT,
            functionLibraryEsrObject,
            functionLibraryPayload
        );
        return this.withPiFunctionLibrary(piFunctionLibrary);
    }

    /**
     * The map itself must be non-null because entrySet() is called on it. An empty map adds
     * nothing.
     */
    @Deprecated
    public MessageMappingConverter withFunctionLibraries(Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap) {
        if (!CollectionUtils.isEmpty(functionLibraryEsrObjectToPayloadMap.entrySet())) {
            functionLibraryEsrObjectToPayloadMap.forEach(this::withFunctionLibrary);
        }
        return this;
    }

    /**
     * Builds a CPI-library-mode entry. The entity is attached before withPiFunctionLibrary,
     * because that mode parses and enriches the attached entity in place.
     */
    @Deprecated
    public MessageMappingConverter withCpiFunctionLibraryEntity(
        ESRObject functionLibraryEsrObject,
        byte[] functionLibraryPayload,
        CpiFunctionLibraryEntity cpiFunctionLibraryEntity
    ) {
        PiFunctionLibrary piFunctionLibrary = new PiFunctionLibrary(
            PiFunctionLibrary.Mode.CPI_FUNCTIONS_LIBRARY,
            functionLibraryEsrObject,
            functionLibraryPayload
        );
        piFunctionLibrary.setCpiFunctionLibraryEntity(cpiFunctionLibraryEntity);
        return this.withPiFunctionLibrary(piFunctionLibrary);
    }

    /**
     * Dispatches on mode. Groovy mode parses the payload into a script. CPI mode enriches the
     * attached entity. Per-function mode optionally builds the script and then enriches every
     * attached entity. In all modes, including unknown ones, the library is then registered by
     * object id, replacing any earlier library with the same id.
     */
    public MessageMappingConverter withPiFunctionLibrary(PiFunctionLibrary piFunctionLibrary) {
        switch (piFunctionLibrary.getMode()) {
            case GARRAVAN_GROOVY_SCRIPT:
                this.parsePiFunctionLibraryPayloadIntoGarravanGroovyScript(piFunctionLibrary);
                break;
            case CPI_FUNCTIONS_LIBRARY:
                CpiFunctionLibraryEntity cpiFunctionLibraryEntity = piFunctionLibrary.getCpiFunctionLibraryEntity();
                CpiFunctionLibraryParser cpiFunctionLibraryParser = new CpiFunctionLibraryParser();
                cpiFunctionLibraryParser.parsePayloadToEnrichCpiFunctionLibraryEntity(cpiFunctionLibraryEntity);
                break;
            case MAP_FUNCTIONS_INDIVIDUALLY:
                // The script is built only when the flag is set.
                // replaceFunctionKeysByFunctionNames dereferences that script for functions that
                // have no CPI entity, so it must exist for them.
                if (piFunctionLibrary.isNeedToCreateGroovyScript()) {
                    this.parsePiFunctionLibraryPayloadIntoGarravanGroovyScript(piFunctionLibrary);
                }
                // A fresh parser is created per entity. Each entity is enriched in place and later
                // collected by getAllCpiFunctionLibraryEntities.
                for (CpiFunctionLibraryEntity functionLibraryEntity : piFunctionLibrary.getCpiFunctionLibraryEntities()) {
                    cpiFunctionLibraryParser = new CpiFunctionLibraryParser();
                    cpiFunctionLibraryParser.parsePayloadToEnrichCpiFunctionLibraryEntity(functionLibraryEntity);
                }
                break;
            default:
                break;
        }
        // Registration happens after parsing, so the map only holds libraries whose scripts or
        // entities are already prepared.
        this.oidToPiFunctionLibraryMap.put(piFunctionLibrary.getObjectId(), piFunctionLibrary);
        return this;
    }

    /**
     * Builds the full script name from the ESR object and parses the library payload into Groovy,
     * letting the registry supply a reusable script under that name. The result is stored under
     * the full name. The ESR object's short name maps to the full name so brick lookups can go
     * from either name to the script.
     */
    private void parsePiFunctionLibraryPayloadIntoGarravanGroovyScript(PiFunctionLibrary piFunctionLibrary) {
        ESRObject functionLibraryEsrObject = piFunctionLibrary.getFunctionLibraryEsrObject();
        String fullScriptName = MigrationUtils.buildGroovyScriptName(functionLibraryEsrObject);
        ScriptOutput migratedFunctionLibraryGroovyScript = new UserDefinedFunctionParser(
            new FunctionBuilder(),
            this.migrationLogData
        )
            .withSharedArtifactRegistry(this.sharedArtifactRegistry, fullScriptName, functionLibraryEsrObject.getFullName())
            .parsePayload(piFunctionLibrary.getFunctionLibraryPayload());
        this.userDefinedFunctionsGroovyScripts.put(fullScriptName, migratedFunctionLibraryGroovyScript);
        this.shortScriptNameToFullScriptName.put(functionLibraryEsrObject.getName(), fullScriptName);
    }

    /**
     * A null or empty list is a no-op; otherwise each library is added in list order.
     */
    public MessageMappingConverter withPiFunctionLibraries(List<PiFunctionLibrary> piFunctionLibraries) {
        if (!CollectionUtils.isEmpty(piFunctionLibraries)) {
            piFunctionLibraries.forEach(this::withPiFunctionLibrary);
        }
        return this;
    }

    /**
     * Message-type schemas go into dependentSchemas. In the rewrite path
     * processMessageTypesNameSpacesAndDeleteMessageTypeSchemas reads their payload and then
     * removes them, so none is emitted as an XSD.
     */
    @Deprecated
    public MessageMappingConverter withMessageType(byte[] messageTypePayload) {
        if (messageTypePayload != null) {
            ExtractedSchema extractedSchema = new MessageTypeSchemaExtractor().extract(messageTypePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    @Deprecated
    public MessageMappingConverter withMessageTypes(List<byte[]> messageTypePayloads) {
        if (!CollectionUtils.isEmpty(messageTypePayloads)) {
            messageTypePayloads.forEach(this::withMessageType);
        }
        return this;
    }

    /**
     * Data-type schemas go into dependentSchemas. If they link to other data types,
     * processDataTypeSchemas rewrites their include locations at the start of convert().
     */
    @Deprecated
    public MessageMappingConverter withDataType(byte[] dataTypePayload) {
        if (dataTypePayload != null) {
            ExtractedSchema extractedSchema = new DataTypeSchemaExtractor().extract(dataTypePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    @Deprecated
    public MessageMappingConverter withDataTypes(List<byte[]> dataTypePayloads) {
        if (!CollectionUtils.isEmpty(dataTypePayloads)) {
            dataTypePayloads.forEach(this::withDataType);
        }
        return this;
    }

    /**
     * The IDoc schema is extracted with the registry, matching an .xsd name, and stored by its
     * owning object. processIDocLinkElement later finds it by object id.
     */
    public MessageMappingConverter withIDoc(byte[] iDocPayload) {
        if (iDocPayload != null) {
            ExtractedSchema extractedSchema = new IDocSchemaExtractor()
                .withSharedArtifactRegistry(sharedArtifactRegistry, "xsd")
                .extract(iDocPayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    public MessageMappingConverter withIDocs(List<byte[]> iDocPayloads) {
        if (!CollectionUtils.isEmpty(iDocPayloads)) {
            iDocPayloads.forEach(this::withIDoc);
        }
        return this;
    }

    /**
     * The oid is given to the extractor, which produces the owning object that idoc and rfcmsg
     * links are resolved against.
     */
    public MessageMappingConverter withRfcMessage(String rfcMessageOid, byte[] rfcMessagePayload) {
        if (rfcMessagePayload != null) {
            ExtractedSchema extractedSchema = new RfcMessageSchemaExtractor(rfcMessageOid)
                .withSharedArtifactRegistry(sharedArtifactRegistry, "xsd")
                .extract(rfcMessagePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    /**
     * The map must be non-null. Each entry passes its oid and payload to withRfcMessage.
     */
    public MessageMappingConverter withRfcMessages(Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap) {
        if (!CollectionUtils.isEmpty(rfcMessageOidToRfcMessagePayloadMap.entrySet())) {
            rfcMessageOidToRfcMessagePayloadMap.forEach(this::withRfcMessage);
        }
        return this;
    }

    /**
     * The message type payload is parsed only to get the owning object. The stored WSDL is the
     * given one, unless the registry returns a shared WSDL for that object's .wsdl name, in which
     * case the shared one replaces it.
     */
    public MessageMappingConverter withWsdlPayload(MessageTypeWithWsdl messageTypeWithWsdl) {
        if (messageTypeWithWsdl != null) {
            ExtractedSchema extractedSchema = new MessageTypeSchemaExtractor()
                .withMessageTypeName(messageTypeWithWsdl.getMessageTypeName())
                .withMigrationLogData(this.migrationLogData)
                .extract(messageTypeWithWsdl.getXiObjectPayload());
            byte[] wsdlPayload = messageTypeWithWsdl.getWsdlPayload();
            // Without a registry the given WSDL payload is stored unchanged.
            if (this.sharedArtifactRegistry != null) {
                byte[] sharedArtifactPayload = this.sharedArtifactRegistry.matchWithSharedArtifact(
                    MigrationUtils.buildScriptFullName(extractedSchema.getOwningObject(), "wsdl"),
                    TrackedObjectType.SCHEMA,
                    extractedSchema.getOwningObject().getFullName(),
                    TrackedObjectType.MESSAGE_TYPE
                );
                if (sharedArtifactPayload != null) {
                    wsdlPayload = sharedArtifactPayload;
                }
            }
            this.wsdlPayloads.put(extractedSchema.getOwningObject(), wsdlPayload);
        }
        return this;
    }

    public MessageMappingConverter withWsdlPayloads(List<MessageTypeWithWsdl> messageTypeWithWsdlList) {
        if (!CollectionUtils.isEmpty(messageTypeWithWsdlList)) {
            messageTypeWithWsdlList.forEach(this::withWsdlPayload);
        }
        return this;
    }

    /**
     * Stores the log sink used by convert() and by all parsers created after this call.
     */
    public MessageMappingConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    @Override
    public MessageMappingConversionResult convert() {
        log.debug("#convert()");

        // Starts empty so that the catch block can log a failure that happens before the name is
        // read from the descriptor.
        String mappingName = "";
        try {
            // Only logs warnings for links to objects absent from dependentSchemas. It never stops
            // the conversion.
            this.validateLinkedObjectsExistence(this.dependentSchemas.keySet());

            // Both inputs are parsed into documents. All edits below go to these documents.
            Document resultMessageMapping = XmlJdom2Utils.getDocument(this.piMessageMappingDescriptor);
            Document sourcePiMessageMappingPayload = XmlJdom2Utils.getDocument(this.piMessageMappingPayload);

            // Runs before the branch, so both the reused and the rewritten result carry data-type
            // schemas with updated include locations.
            this.processDataTypeSchemas();

            // The first elem under idInfo/key holds the mapping name. It must be read before
            // processIdInfoElement replaces that key with one that has no elem children.
            Element nameElement = XmlJdom2Utils.getSingleElementByXPath(
                resultMessageMapping,
                "//*[local-name()='idInfo']/*[local-name()='key']/*[local-name()='elem']")
                .orElseThrow(() -> new IllegalStateException("Message mapping document doesn't contain element with message mapping name")
                );
            mappingName = nameElement.getText();

            // For example, "MM_Order" becomes "MM_Order.mmap", the name used both for registry
            // matching and as the result file name.
            String mappingNameWithExtension = this.buildMessageMappingNameWithExtension(mappingName);

            // Built from the descriptor and payload before any link element in the descriptor is
            // rewritten. Its own failures only log a warning.
            B2BMessageMappingData b2BMessageMappingData = this.buildB2BMessageMappingData(
                resultMessageMapping,
                sourcePiMessageMappingPayload,
                mappingName
            );

            // Null when there is no registry or no reusable mapping. A non-null value selects the
            // reuse branch.
            byte[] sharedArtifactPayload = this.getMessageMappingPayloadFromSharedArtifactRegistry(mappingNameWithExtension);
            MessageMappingConversionResult result;
            // Reuse branch: the shared mapping bytes are returned unchanged, and only the scripts
            // they depend on are gathered from the registry.
            if (sharedArtifactPayload != null) {
                Document sharedArtifact = XmlJdom2Utils.getDocument(sharedArtifactPayload);
                // For example, "MM_Order" gives "MM_OrderLookup", requested from the registry as
                // "MM_OrderLookup.groovy" and stored without the suffix.
                String lookupScriptName = String.format("%sLookup", mappingName);
                byte[] lookupPayload = this.getDependentScriptFromSharedArtifactRegistry(mappingName, lookupScriptName);
                if (lookupPayload != null) {
                    this.userDefinedFunctionsGroovyScripts.put(lookupScriptName, new ScriptOutput(lookupScriptName, new String(lookupPayload, StandardCharsets.UTF_8)));
                }

                // Effectively final copy so the lambda below can use it.
                String finalMappingNameWithExtension = mappingNameWithExtension;
                // The MappingParameters script is fetched only when the shared mapping itself
                // links MappingParameters.groovy.
                XmlJdom2Utils.getSingleElementByXPath(
                        sharedArtifact,
                        "/*[local-name()='xiObj']/*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole']/*[local-name()='lnk']/*[local-name()='key']/*[local-name()='elem' and text()='MappingParameters.groovy']")
                    .ifPresent(e -> {
                            byte[] mappingParametersScriptPayload = this.getDependentScriptFromSharedArtifactRegistry(finalMappingNameWithExtension, MAPPING_PARAMETERS);
                            if (mappingParametersScriptPayload != null) {
                                this.userDefinedFunctionsGroovyScripts.put(
                                    MAPPING_PARAMETERS,
                                    new ScriptOutput(MAPPING_PARAMETERS, new String(mappingParametersScriptPayload, StandardCharsets.UTF_8))
                                );
                            }
                        }
                    );

                // Local functions are detected in the source payload, because the reused mapping
                // is not parsed for them.
                List<Element> functionModelElements = XmlJdom2Utils.getElementsByXPath(
                    sourcePiMessageMappingPayload,
                    "//*[local-name()='libstorage']/*[local-name()='entry']/*[local-name()='functionstorage']/*[local-name()='functionmodel']"
                );
                if (CollectionUtils.isNotEmpty(functionModelElements)) {
                    // The registry is non-null here because it just returned the shared payload.
                    // The resource must exist, since it is dereferenced directly.
                    CpiResource messageMappingCpiResource = this.sharedArtifactRegistry.getCpiResource(
                        mappingNameWithExtension,
                        TrackedObjectType.MAPPING
                    );
                    messageMappingCpiResource.setMessageMappingHasLocalFunctions(true);

                    // The "_udf" script is reused only when the resource asks for local functions
                    // to be extracted.
                    if (messageMappingCpiResource.isExtractLocalFunctions()) {
                        String localFunctionsScriptName = this.buildLocalFunctionsScriptName(mappingName);
                        byte[] localFunctionsScriptPayload = this.getDependentScriptFromSharedArtifactRegistry(mappingName, localFunctionsScriptName);
                        if (localFunctionsScriptPayload != null) {
                            this.userDefinedFunctionsGroovyScripts.put(
                                localFunctionsScriptName,
                                new ScriptOutput(localFunctionsScriptName, new String(localFunctionsScriptPayload, StandardCharsets.UTF_8))
                            );
                        }
                    }
                }

                // The reused bytes become the mapping file. The descriptor edits in the other
                // branch are skipped.
                result = new MessageMappingConversionResult(
                    mappingNameWithExtension,
                    sharedArtifactPayload
                );
            } else {
                // Order matters here. processMessageTypesNameSpacesAndDeleteMessageTypeSchemas
                // edits namespace properties in the source payload, so it must run before
                // processXiTrafoElement clones that payload. processXiTrafoElement registers
                // local-function scripts, so it must run before the function-library links are
                // added.
                this.processIdInfoElement(resultMessageMapping);
                this.processGenericElement(resultMessageMapping, mappingName);
                this.processMessageTypesNameSpacesAndDeleteMessageTypeSchemas(sourcePiMessageMappingPayload);
                this.processXiTrafoElement(resultMessageMapping, sourcePiMessageMappingPayload, mappingName);

                // The mapping-tool project this needs exists in the result document only after
                // processXiTrafoElement has inserted the cloned payload.
                this.addLinksToFunctionLibraries(resultMessageMapping);

                // A prefixed root namespace is turned into a default one with the same URI. For
                // example, <p:xiObj xmlns:p="u"> becomes <xiObj xmlns="u">, recursively for all
                // elements in it.
                Namespace rootElementNs = resultMessageMapping.getRootElement().getNamespace();
                if (StringUtils.isNotBlank(rootElementNs.getPrefix())) {
                    XmlJdom2Utils.updateRootNsPrefixRecursively(resultMessageMapping.getRootElement(), rootElementNs, Namespace.getNamespace("", rootElementNs.getURI()));
                }
                result = new MessageMappingConversionResult(
                    mappingNameWithExtension,
                    XmlJdom2Utils.xmlDocumentToByteArray(resultMessageMapping)
                );
            }

            // Keys become file names through buildScriptFullName. Collectors.toMap throws
            // IllegalStateException if two objects produce the same name, which fails the whole
            // conversion.
            result.getDependentSchemas().putAll(
                this.dependentSchemas.entrySet().stream()
                    .collect(
                        Collectors.toMap(
                            entry -> MigrationUtils.buildScriptFullName(entry.getKey(), "xsd"),
                            Map.Entry::getValue
                        )
                    )
            );
            result.getWsdlPayloads().putAll(
                this.wsdlPayloads.entrySet().stream()
                    .collect(
                        Collectors.toMap(
                            entry -> MigrationUtils.buildScriptFullName(entry.getKey(), "wsdl"),
                            Map.Entry::getValue
                        )
                    )
            );
            // Each script is keyed by its name plus ".groovy" and serialized as UTF-8 Groovy text.
            result.getUserDefinedFunctionsGroovyScripts().putAll(
                this.userDefinedFunctionsGroovyScripts.entrySet().stream()
                    .collect(
                        Collectors.toMap(
                            entry -> entry.getKey() + ".groovy",
                            entry -> entry.getValue().getScriptContentAsGroovy().getBytes(StandardCharsets.UTF_8)
                        )
                    )
            );
            // Names come from CPI entities in both CPI-library and per-function modes; Groovy-mode
            // libraries contribute none.
            result.getCpiFunctionLibrariesNames().addAll(this.getCpiFunctionLibrariesNames());
            result.setMessageMappingNameWithoutExtension(mappingName);
            result.setB2BMessageMappingData(b2BMessageMappingData);
            return result;
        } catch (Exception ex) {
            MigrationLogger.addMessage(this.migrationLogData, MigrationLogType.ERROR, MigrationLogStage.MAPPING_CONVERSION, ExceptionUtils.getMessage(ex), mappingName);
            // MissingLinkException is rethrown unchanged so callers can tell a missing linked
            // object apart from other failures. Every other exception is wrapped in
            // ConversionException after the error is logged.
            if (ex instanceof MissingLinkException) {
                throw (MissingLinkException) ex;
            }
            throw new ConversionException("Couldn't convert message mapping: " + ex.getMessage(), ex);
        }
    }

    /**
     * Deduplicated set of library names across all collected CPI entities.
     */
    private Set<String> getCpiFunctionLibrariesNames() {
        return Utils.getValuesSet(this.getAllCpiFunctionLibraryEntities(), CpiFunctionLibraryEntity::getFunctionLibrariesName);
    }

    /**
     * Every fns value of every function in every collected CPI entity.
     * handleBrickElementWithBinding uses it to tell whether a brick without ext_bind calls a known
     * library.
     */
    private Set<String> getCpiFunctionLibraryFnsList() {
        return this.getAllCpiFunctionLibraryEntities().stream()
            .flatMap(cpiFunctionLibraryEntity -> cpiFunctionLibraryEntity.getFunctions().stream())
            .map(CpiFunctionLibraryEntity.Function::getFns)
            .collect(Collectors.toSet());
    }

    /**
     * Groovy-mode libraries add nothing. CPI mode adds its single entity. Per-function mode adds
     * the non-null entity of each function. The HashSet merges entities that are equal.
     */
    private Set<CpiFunctionLibraryEntity> getAllCpiFunctionLibraryEntities() {
        Set<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new HashSet<>();
        for (PiFunctionLibrary piFunctionLibrary : this.oidToPiFunctionLibraryMap.values()) {
            switch (piFunctionLibrary.getMode()) {
                case CPI_FUNCTIONS_LIBRARY:
                    cpiFunctionLibraryEntities.add(piFunctionLibrary.getCpiFunctionLibraryEntity());
                    break;
                case MAP_FUNCTIONS_INDIVIDUALLY:
                    for (PiFunctionLibrary.PiFunction piFunction : piFunctionLibrary.getPiFunctions()) {
                        if (piFunction.getCpiFunctionLibraryEntity() != null) {
                            cpiFunctionLibraryEntities.add(piFunction.getCpiFunctionLibraryEntity());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return cpiFunctionLibraryEntities;
    }

    /**
     * Matches the ".mmap" name as a MAPPING artifact against the PI name as a MESSAGE_MAPPING.
     * Returns null when no registry is set.
     */
    private byte[] getMessageMappingPayloadFromSharedArtifactRegistry(String mappingNameWithExtension) {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.matchWithSharedArtifact(
            mappingNameWithExtension,
            TrackedObjectType.MAPPING,
            this.piMessageMappingName,
            TrackedObjectType.MESSAGE_MAPPING
        );
    }

    /**
     * The script name gets ".groovy" appended, so "MM_OrderLookup" is requested as
     * "MM_OrderLookup.groovy". Returns null without a registry.
     */
    private byte[] getDependentScriptFromSharedArtifactRegistry(String mappingNameWithExtension, String dependentScriptName) {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.getDependentScriptForMessageMappingThatShouldBeReused(
            mappingNameWithExtension,
            String.format("%s.groovy", dependentScriptName),
            this.piMessageMappingName
        );
    }

    /**
     * Matches "MappingParameters.groovy" as a SCRIPT for this PI mapping. Returns null without a
     * registry.
     */
    private byte[] getMappingParametersScriptPayloadFromSharedArtifactRegistry() {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.matchWithSharedArtifact(
            String.format("%s.groovy", MAPPING_PARAMETERS),
            TrackedObjectType.SCRIPT,
            this.piMessageMappingName,
            TrackedObjectType.MESSAGE_MAPPING
        );
    }

    /**
     * Collects the ids of the given objects. For every object with links, it gathers links whose
     * ids are not in that set and logs one warning per object. One missing link yields "object",
     * two or more yield "objects". The text lists the missing objects by their toString().
     */
    void validateLinkedObjectsExistence(Set<ESRObject> esrObjects) {
        Set<String> objectIds = Utils.getValuesSet(esrObjects, ESRObject::getObjectId);

        for (ESRObject esrObject : esrObjects) {
            List<ESRObject> linkedObjects = esrObject.getLinkedObjects();
            if (CollectionUtils.isEmpty(linkedObjects)) {
                continue;
            }
            List<ESRObject> missingLinkedObjects = new ArrayList<>();
            for (ESRObject linkedObject : linkedObjects) {
                if (!objectIds.contains(linkedObject.getObjectId())) {
                    missingLinkedObjects.add(linkedObject);
                }
            }
            if (CollectionUtils.isNotEmpty(missingLinkedObjects)) {
                StringBuilder messageBuilder = new StringBuilder("The object has a link to non-existent object");
                messageBuilder.append(missingLinkedObjects.size() > 1 ? "s" : "");
                messageBuilder.append(": ");
                messageBuilder.append(StringUtils.join(missingLinkedObjects, ", "));
                MigrationLogger.addMessage(
                    this.migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MAPPING_CONVERSION,
                    messageBuilder.toString(),
                    String.format("%s (%s, %s|%s)", esrObject.getFullName(), esrObject.getObjectType(), esrObject.getObjectId(), esrObject.getSwcId())
                );
            }
        }
    }

    /**
     * Extracts the keyelements and swc query values and joins them with "|". For
     * "x?keyelements=Addr|urn:a&swc=S1" the first find gives "Addr|urn:a" and the second gives
     * "S1", producing "Addr|urn:a|S1". The order of the two parameters does not matter. Only the
     * first two matches are examined, and a missing value throws IllegalStateException.
     */
    String getObjectNameFromSchemaLocation(String schemaLocationValue) {
        Pattern pattern = Pattern.compile("keyelements=(.*?)(&|$)|swc=(.*?)(&|$)");
        Matcher matcher = pattern.matcher(schemaLocationValue);

        String nameAndNamespace = null;
        String swc = null;
        for (int ind = 0; ind < 2; ind++) {
            if (matcher.find()) {
                if (matcher.groupCount() != 4) {
                    continue;
                }
                if (matcher.group(0).startsWith("keyelements")) {
                    nameAndNamespace = matcher.group(1);
                } else {
                    swc = matcher.group(3);
                }
            }
        }
        if (nameAndNamespace == null || swc == null) {
            throw new IllegalStateException("Attribute of schema location has unexpected format: " + schemaLocationValue);
        }
        return String.format("%s|%s", nameAndNamespace, swc);
    }

    /**
     * idInfo, vc and clCxt must exist in the root namespace because they are dereferenced
     * directly. The old key, whose elem held the mapping name, is replaced by a bare XI_TRAFO key,
     * and a version element "1.0" is appended after it.
     */
    private void processIdInfoElement(Document messageMapping) {
        Namespace ns = messageMapping.getRootElement().getNamespace();
        Element idInfoElement = messageMapping.getRootElement().getChild("idInfo", ns);

        Element vcElement = idInfoElement.getChild("vc", ns);

        // These fixed attribute values are written the same way for every mapping.
        idInfoElement.setAttribute("VID", "01");
        vcElement.setAttribute(CAPTION_ATTRIBUTE_NAME, "LOCAL");
        vcElement.setAttribute("swcGuid", "00000000000000000000000000000000");

        vcElement.getChild("clCxt", ns).setAttribute("consider", "A");

        idInfoElement.removeChild("key", ns);
        idInfoElement
            .addContent(
                new Element("key", ns)
                    .setAttribute(TYPE_ID_ELEMENT_NAME, "XI_TRAFO")
                    .setAttribute(VERSION_ELEMENT_NAME, "")
            )
            .addContent(new Element(VERSION_ELEMENT_NAME, ns).addContent("1.0"));
    }

    /**
     * Clears the modifAt and owner contents and moves an unqualified modifAtLong into the root
     * namespace. It then rewrites or removes every link according to its typeID and finally drops
     * textInfo. idInfo must already have been handled, because both edits target the same
     * descriptor.
     */
    private void processGenericElement(Document messageMapping, String mappingName) {
        Element rootElement = messageMapping.getRootElement();
        Namespace ns = rootElement.getNamespace();
        Element genericElement = rootElement.getChild("generic", ns);

        Element admInfElement = genericElement.getChild("admInf", ns);
        admInfElement.getChild("modifAt", ns).removeContent();
        Element modifAtLongElement = admInfElement.getChild("modifAtLong", Namespace.NO_NAMESPACE);
        if (modifAtLongElement != null) {
            modifAtLongElement.setNamespace(ns);
        }
        admInfElement.getChild("owner", ns).removeContent();

        // Built while message types are still in dependentSchemas. idoc and rfcmsg links are
        // resolved against this snapshot.
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(
            new ArrayList<>(this.dependentSchemas.keySet()),
            ESRObject::getObjectId
        );

        // A path starting with // is evaluated from the document root, so this finds lnk elements
        // under any lnkRole in the descriptor, not only under generic. The returned list is a
        // snapshot, so detaching lnkRole elements in the loop does not disturb it.
        List<Element> lnkElements = XmlJdom2Utils.getElementsByXPath(genericElement, "//*[local-name()='lnkRole']/*[local-name()='lnk']");
        for (Element lnkElement : lnkElements) {
            // A key child is required; a lnk without one throws IllegalStateException.
            Element lnkKeyElement = XmlJdom2Utils.getSingleElementByXPath(lnkElement, "*[local-name()='key']")
                .orElseThrow(() -> new IllegalStateException("lnk element doesn't contain key element"));
            Optional<Element> vcElement = XmlJdom2Utils.getSingleElementByXPath(lnkElement, "*[local-name()='vc']");
            // Each vc child is removed from the link.
            vcElement.ifPresent(vcElem -> lnkElement.removeChild(vcElem.getName(), vcElem.getNamespace()));

            // The typeID attribute must be present, because its value is read without a null
            // check.
            String linkType = lnkKeyElement.getAttribute(TYPE_ID_ELEMENT_NAME).getValue();

            // Only elem children in the root namespace are collected; handlers read them by
            // position, starting at index 0.
            List<Element> lnkKeyElems = lnkKeyElement.getChildren("elem", ns);
            switch (linkType) {
                // ifmextmes and ifmmessage links are redirected to files in wsdlPayloads or
                // dependentSchemas. FUNC_LIB and rfc links are removed. AdapterMetaData links are
                // removed only for RFC roles. ifmfaultm only logs a warning, and other types are
                // left unchanged.
                case "ifmextmes":
                    this.processExternalMessageLinkElement(lnkKeyElement, lnkKeyElems);
                    break;
                case "ifmmessage":
                    this.processMessageTypeLinkElementWsdl(lnkKeyElement, lnkKeyElems);
                    break;
                case "FUNC_LIB":
                    this.processFunctionLibraryLinkElement(lnkKeyElement, null);
                    break;
                case "idoc":
                    this.processIDocLinkElement(lnkKeyElement, lnkKeyElems, objectIdToObject);
                    break;
                case "rfcmsg":
                    this.processRfcMessageLinkElement(lnkKeyElement, lnkKeyElems, objectIdToObject);
                    break;
                case "rfc":
                    this.processRfcLinkElement(lnkElement, ns, mappingName);
                    break;
                case "AdapterMetaData":
                    this.processAdapterMetadataElement(lnkElement);
                    break;
                case "ifmfaultm":
                    // Needs at least two elems, whose texts name the fault message in the warning.
                    // The link itself stays in the descriptor.
                    MigrationLogger.addMessage(
                        this.migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.MAPPING_CONVERSION,
                        String.format("Message Mapping is linked with a Fault Message Type '%s|%s'. Please check this Message Mapping manually.",
                            lnkKeyElems.get(0).getText(),
                            lnkKeyElems.get(1).getText()
                        ),
                        mappingName
                    );
                default:
                    break;
            }
        }

        // textInfo is dropped after all links are processed.
        genericElement.removeChild("textInfo", ns);
    }

    /**
     * A source brick whose path contains /S_ISA/, /S_STX/ or /S_UNB/ sets addBeforeMessageMapping
     * and copies the third and fourth elem of the SOURCE_IFR_MESS link key as the target element
     * name and namespace. A matching destination brick sets addAfterMessageMapping. Any exception
     * is logged as a warning, and the object filled so far is returned.
     */
    private B2BMessageMappingData buildB2BMessageMappingData(
        Document piMessageMappingDescriptor,
        Document sourcePiMessageMappingPayload,
        String mappingName
    ) {
        B2BMessageMappingData b2BMessageMappingData = new B2BMessageMappingData();
        try {
            XmlJdom2Utils.getSingleElementByXPath(sourcePiMessageMappingPayload, "//*[local-name()='brick'][@type = 'Src' and (contains(@path, '/S_ISA/') or contains(@path, '/S_STX/') or contains(@path, '/S_UNB/'))]")
                .ifPresent(
                    element -> {
                        b2BMessageMappingData.setAddBeforeMessageMapping(true);
                        // XPath positions are 1-based, so [3] and [4] are the third and fourth
                        // elem of that key.
                        XmlJdom2Utils.getSingleElementByXPath(piMessageMappingDescriptor, "/*[local-name()='xiObj']/*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole'][@role='SOURCE_IFR_MESS']/*[local-name()='lnk']/*[local-name()='key']/*[local-name()='elem'][3]")
                            .ifPresent(e -> b2BMessageMappingData.setTargetMessageElementName(e.getText()));
                        XmlJdom2Utils.getSingleElementByXPath(piMessageMappingDescriptor, "/*[local-name()='xiObj']/*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole'][@role='SOURCE_IFR_MESS']/*[local-name()='lnk']/*[local-name()='key']/*[local-name()='elem'][4]")
                            .ifPresent(e -> b2BMessageMappingData.setTargetMessageElementNamespace(e.getText()));
                    }
                );
            XmlJdom2Utils.getSingleElementByXPath(sourcePiMessageMappingPayload, "//*[local-name()='brick'][@type = 'Dst' and (contains(@path, '/S_ISA/') or contains(@path, '/S_STX/') or contains(@path, '/S_UNB/'))]")
                .ifPresent(element -> b2BMessageMappingData.setAddAfterMessageMapping(true));
        } catch (Exception ex) {
            MigrationLogger.addMessage(this.migrationLogData, MigrationLogType.WARNING, MigrationLogStage.MAPPING_CONVERSION, "Can't build B2BMessageMappingData object", mappingName);
        }
        return b2BMessageMappingData;
    }

    /**
     * XiTrafo is required, and IllegalArgumentException is thrown otherwise. Its old children are
     * dropped, and a new MetaData holding a namespace-adjusted clone of the payload root becomes
     * the first child. Then the clone is cleaned, its function libraries and local functions
     * resolved, its bricks rewritten, and its imports checked.
     */
    private void processXiTrafoElement(Document resultMessageMapping, Document sourcePiMessageMappingPayload, String mappingName) {
        Element xiTrafoElement = XmlJdom2Utils.getSingleElementByXPath(resultMessageMapping, "//*[local-name()='XiTrafo']")
            .orElseThrow(() -> new IllegalArgumentException("Message mapping document doesn't contain XiTrafo element"));

        Namespace xiTrafoNs = xiTrafoElement.getNamespace();
        // These children are removed; MetaData is rebuilt below from the payload instead of being
        // kept.
        xiTrafoElement.removeChild("JdkVersion", xiTrafoNs);
        xiTrafoElement.removeChild("MetaData", xiTrafoNs);
        xiTrafoElement.removeChild("ByteCodeJar", xiTrafoNs);
        xiTrafoElement.removeChild("SourceCode", xiTrafoNs);
        xiTrafoElement.removeChild("AdditionalMetaData", xiTrafoNs);
        // The container checked here is the one with no namespace. A namespaced container may
        // later be added by moveContainerElementUnderXiTrafoElementOrRemoveIt.
        xiTrafoElement.removeChild("container", Namespace.getNamespace("", ""));

        // A clone is used because the source document is still read later, by
        // processLinksToFunctionLibraries and handleLocalFunctions.
        Element mappingToolElement = sourcePiMessageMappingPayload.getRootElement().clone();
        // After this, the clone uses the descriptor root's namespace. Every later XPath on it
        // therefore builds its prefix from the descriptor namespace.
        XmlJdom2Utils.updateRootNsPrefixRecursively(mappingToolElement, mappingToolElement.getNamespace(), resultMessageMapping.getRootElement().getNamespace());
        xiTrafoElement.addContent(0, new Element("MetaData", xiTrafoNs).addContent(mappingToolElement));

        // CDATA sections are turned into text before any value is read, so later getValue() calls
        // see plain text.
        removeCDataTags(mappingToolElement);

        Namespace mappingToolNs = mappingToolElement.getNamespace();

        // Runs while pcont is still inside the project, because the XPath looks for parameters
        // under pcont/container.
        this.findNotSupportedParameters(mappingToolElement, mappingName, mappingToolNs);

        // The project must exist. testData and ViewState are removed from it.
        Element mappingToolProjectElement = mappingToolElement.getChild("project", mappingToolNs);
        mappingToolProjectElement.removeChild("testData", mappingToolNs);
        mappingToolProjectElement.removeChild("ViewState", mappingToolNs);

        this.moveContainerElementUnderXiTrafoElementOrRemoveIt(mappingToolProjectElement, mappingToolNs, xiTrafoElement);

        // This must precede replaceFunctionKeysByFunctionNames, because it fills the
        // libstorage-name map and registers local-function scripts that the renaming looks up.
        this.processLinksToFunctionLibraries(sourcePiMessageMappingPayload, mappingToolElement, mappingName);

        this.replaceFunctionKeysByFunctionNames(mappingToolElement, mappingName);

        // The parser receives the live script map, so any scripts it adds are linked by
        // addLinksToFunctionLibraries.
        RfcParser rfcParser = new RfcParser(mappingToolElement, mappingName)
            .withSharedArtifactRegistry(this.sharedArtifactRegistry, this.piMessageMappingName);
        rfcParser.processRfcBrickElements(
            this.userDefinedFunctionsGroovyScripts
        );

        // Runs after renaming because handleBrickElementWithBinding compares each brick's new fns
        // with script keys and CPI library fns.
        this.handleBrickElements(mappingToolElement);

        // Runs after local functions are handled. An entry whose imports were reset to the
        // defaults then yields no advice.
        this.checkImports(mappingToolElement, mappingName);
    }

    /**
     * Each CDATA child is replaced at the same position by a Text node with the same content, and
     * then each child element is processed recursively. For example, <a><![CDATA[x<y]]></a>
     * becomes <a>x&lt;y</a> on output. The list is copied first because detaching changes the live
     * content list.
     */
    private void removeCDataTags(final Element currentElement) {
        final List<CDATA> cdataList = new ArrayList<>(currentElement.getContent(Filters.cdata()));

        for (final CDATA cdata : cdataList) {
            cdata.getParentElement().addContent(
                currentElement.indexOf(cdata),
                new Text(cdata.getText())
            );
            cdata.detach();
        }

        for (final Element childElement : currentElement.getChildren()) {
            removeCDataTags(childElement);
        }
    }

    /**
     * A parameter counts as supported only if typetype is DXSDSIMP, type is xsd:string or
     * xsd:integer, and isInput is "true". For example, an xsd:date parameter or an xsd:string
     * parameter without isInput="true" is listed. All unsupported parameters are reported in a
     * single warning.
     */
    private void findNotSupportedParameters(Element mappingToolElement, String mappingName, Namespace ns) {
        String[] notSupportedParameters = XmlJdom2Utils.getElementsByXPath(mappingToolElement, String.format("//%1$s:pcont/%1$s:container/%1$s:element", ns.getPrefix()), ns)
            .stream()
            .filter(element -> !"DXSDSIMP".equals(element.getAttributeValue("typetype")) ||
                (!"xsd:string".equals(element.getAttributeValue("type")) && !"xsd:integer".equals(element.getAttributeValue("type"))) ||
                !"true".equals(element.getAttributeValue("isInput")))
            .map(element -> element.getAttributeValue("name"))
            .toArray(String[]::new);

        if (notSupportedParameters.length > 0) {
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format(
                    "Only string or integer import parameters are fully supported but this message mapping has other types of parameters: %s",
                    StringUtils.join(notSupportedParameters, ", ")
                ),
                mappingName
            );
        }
    }

    /**
     * The container is detached in every case but re-added under XiTrafo only when it has element
     * children. pcont is always removed, so an empty container simply disappears.
     */
    private void moveContainerElementUnderXiTrafoElementOrRemoveIt(Element mappingToolProjectElement, Namespace mappingToolNs, Element xiTrafoElement) {
        Element pcont = mappingToolProjectElement.getChild("pcont", mappingToolNs);
        if (pcont != null) {
            Element container = pcont.getChild("container", mappingToolNs);
            if (container != null) {
                container.detach();
                List<Element> elements = container.getChildren("element", mappingToolNs);
                if (CollectionUtils.isNotEmpty(elements)) {
                    xiTrafoElement.addContent(container);
                }
            }
            pcont.detach();
        }
    }

    /**
     * Without a libstorage element nothing happens. Entries are copied because the loop detaches
     * them. The "usernamespace" entry goes to handleLocalFunctions, and a failure there is logged
     * as a warning with the entry kept. Every other entry records its library oid and is removed.
     */
    private void processLinksToFunctionLibraries(Document sourcePiMessageMappingPayload, Element mappingToolElement, String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        Optional<Element> libstorageOptional = XmlJdom2Utils.getSingleElementByXPath(mappingToolElement, String.format("//%1$s:libstorage", ns.getPrefix()), ns);
        if (libstorageOptional.isEmpty()) {
            return;
        }

        Element libstorageElement = libstorageOptional.get();
        List<Element> libstorageEntries = new ArrayList<>(libstorageElement.getChildren("entry", ns));
        for (Element libstorageEntry : libstorageEntries) {
            if ("usernamespace".equals(libstorageEntry.getAttributeValue("name"))) {
                try {
                    this.handleLocalFunctions(sourcePiMessageMappingPayload, libstorageEntry, mappingName, ns);
                } catch (Exception ex) {
                    MigrationLogger.addMessage(this.migrationLogData, MigrationLogType.WARNING, MigrationLogStage.MAPPING_CONVERSION, "Can't handle local functions of the message mapping", mappingName);
                }
                continue;
            }
            List<Element> lnkKeyElements = XmlJdom2Utils.getElementsByXPath(
                libstorageEntry,
                String.format("%1$s:libref/%1$s:ref[@role='UsedFuncLib']/%1$s:key/%1$s:key", ns.getPrefix()),
                ns
            );
            for (Element lnkKeyElement : lnkKeyElements) {
                this.processFunctionLibraryLinkElement(lnkKeyElement, libstorageEntry);
            }
        }
    }

    /**
     * With a registry, the mapping's resource is flagged for whether local functions exist, and
     * the method stops if that resource does not ask for extraction. Without a registry,
     * extraction always proceeds. It also stops when there are no function models. Otherwise the
     * function storage is parsed into the "<mapping>_udf" script, and the entry is stripped of its
     * models, imports and jars.
     */
    private void handleLocalFunctions(Document sourcePiMessageMappingPayload, Element libstorageEntry, String mappingName, Namespace ns) {
        CpiResource messageMappingCpiResource = null;
        if (this.sharedArtifactRegistry != null) {
            messageMappingCpiResource = this.sharedArtifactRegistry.getCpiResource(this.buildMessageMappingNameWithExtension(mappingName), TrackedObjectType.MAPPING);
        }

        List<Element> localFunctionElements = XmlJdom2Utils.getElementsByXPath(libstorageEntry, String.format("%1$s:functionstorage/%1$s:functionmodel", ns.getPrefix()), ns);
        if (messageMappingCpiResource != null) {
            messageMappingCpiResource.setMessageMappingHasLocalFunctions(CollectionUtils.isNotEmpty(localFunctionElements));
            if (!messageMappingCpiResource.isExtractLocalFunctions()) {
                return;
            }
        }

        if (CollectionUtils.isEmpty(localFunctionElements)) {
            return;
        }

        // A copy is parsed so that stripping namespaces and detaching models do not affect each
        // other. The functionstorage element must exist.
        Element functionStorageElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%s:functionstorage", ns.getPrefix()),
            ns
        ).clone();

        // Removes every element namespace from the copy before it is serialized for the parser.
        removeNamespace(functionStorageElement);

        String localFunctionsScriptName = this.buildLocalFunctionsScriptName(mappingName);
        String libstorageEntryName = libstorageEntry.getAttributeValue("name");
        ScriptOutput scriptOutput = new UserDefinedFunctionParser(new FunctionBuilder(), this.migrationLogData)
            .withSharedArtifactRegistry(this.sharedArtifactRegistry, localFunctionsScriptName, this.piMessageMappingName, TrackedObjectType.MESSAGE_MAPPING)
            .withSourcePiMessageMappingPayloadAndLibstorageEntryName(sourcePiMessageMappingPayload, libstorageEntryName)
            .parsePayload(XmlJdom2Utils.xmlElementToByteArraySuppressingIOException(functionStorageElement));

        // Detaching happens on the original entry after the copy is parsed, so the output mapping
        // keeps the entry but no function bodies.
        for (Element localFunctionElement : localFunctionElements) {
            localFunctionElement.detach();
        }

        Element importsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%1$s:functionstorage/%1$s:imports", ns.getPrefix()),
            ns
        );
        // Each of the six lines ends in a newline. split("\n") drops the trailing empty string, so
        // checkImports finds only default imports here.
        importsElement.setText(
            "import com.sap.aii.mapping.api.*;\n" +
            "import com.sap.aii.mapping.lookup.*;\n" +
            "import com.sap.aii.mappingtool.tf7.rt.*;\n" +
            "import java.io.*;\n" +
            "import java.lang.reflect.*;\n" +
            "import java.util.*;\n"
        );

        Element usedJarsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%1$s:functionstorage/%1$s:usedjars", ns.getPrefix()),
            ns
        );
        // The list of used jars is emptied.
        usedJarsElement.setText("");

        // The three map updates form a chain. The libstorage name resolves to the script file
        // name, the file name resolves to "<mapping>_udf", and that name resolves to the
        // ScriptOutput.
        this.userDefinedFunctionsGroovyScripts.put(localFunctionsScriptName, scriptOutput);
        this.shortScriptNameToFullScriptName.put(scriptOutput.getScriptFileName(), localFunctionsScriptName);
        this.libstorageEntryNameToFunctionLibraryOidOrLocalFunctionsScriptName.put(libstorageEntryName, scriptOutput.getScriptFileName());
    }

    /**
     * Sets no namespace on the element and on all descendant elements; attributes are not touched.
     */
    private static void removeNamespace(Element element) {
        element.setNamespace(Namespace.NO_NAMESPACE);
        for (Element child : element.getChildren()) {
            removeNamespace(child);
        }
    }

    /**
     * Handles every Func brick whose fns is not "dflt". fns is resolved through the libstorage map
     * to either a library oid or a local script file name. Mode-specific rules then give new fname
     * and fns values. For example, fns="usernamespace" and fname="k1", with the script mapping k1
     * to "toUpper", become fname="toUpper" and fns="MM_Order_udf". Unresolved bricks keep both
     * attributes.
     */
    private void replaceFunctionKeysByFunctionNames(final Element mappingToolElement, String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        XmlJdom2Utils.getElementsByXPath(mappingToolElement, String.format("//%1$s:brick[@type='Func' and @fns!='dflt']", ns.getPrefix()), ns)
            .forEach(
                brickElement -> {
                    String oldFunctionName = brickElement.getAttributeValue("fname");
                    String oldFns = brickElement.getAttributeValue("fns");

                    String newFname = null;
                    String newFns = null;

                    // If oldFns was never registered, this is null. Every later lookup then
                    // returns null, and an error is logged for the brick.
                    String oidOrLocalFunctionsScriptName = this.libstorageEntryNameToFunctionLibraryOidOrLocalFunctionsScriptName.get(oldFns);
                    // A "usernamespace" brick without an entry means local functions were not
                    // extracted, so it is left unchanged silently.
                    if ("usernamespace".equals(oldFns) && oidOrLocalFunctionsScriptName == null) {
                        return;
                    }

                    // A match means the libstorage entry was a function library link. No match
                    // means it is treated as a local functions script file name.
                    PiFunctionLibrary piFunctionLibrary = this.oidToPiFunctionLibraryMap.get(oidOrLocalFunctionsScriptName);
                    if (piFunctionLibrary == null) {
                        String fullName = this.shortScriptNameToFullScriptName.get(oidOrLocalFunctionsScriptName);

                        ScriptOutput scriptOutput = this.userDefinedFunctionsGroovyScripts.get(fullName);
                        if (scriptOutput == null) {
                            MigrationLogger.addMessage(
                                this.migrationLogData,
                                MigrationLogType.ERROR,
                                MigrationLogStage.MAPPING_CONVERSION,
                                String.format("Can't find Zentro Groovy Script: oidOrLocalFunctionsScriptName = %s, fullName = %s", oidOrLocalFunctionsScriptName, fullName),
                                mappingName
                            );
                            return;
                        }

                        // Function keys not found in the script's key-to-name map keep their old
                        // name.
                        newFname = scriptOutput.getPiFunctionKeyToNameMap().getOrDefault(oldFunctionName, oldFunctionName);
                        newFns = this.shortScriptNameToFullScriptName.getOrDefault(scriptOutput.getScriptFileName(), oidOrLocalFunctionsScriptName);
                    } else {
                        switch (piFunctionLibrary.getMode()) {
                            // The library's script must have been built in withPiFunctionLibrary,
                            // because it is dereferenced without a null check.
                            case GARRAVAN_GROOVY_SCRIPT: {
                                String fullName = MigrationUtils.buildGroovyScriptName(
                                    piFunctionLibrary.getFunctionLibraryEsrObject()
                                );
                                ScriptOutput scriptOutput = this.userDefinedFunctionsGroovyScripts.get(fullName);

                                newFname = scriptOutput.getPiFunctionKeyToNameMap().getOrDefault(oldFunctionName, oldFunctionName);
                                newFns = fullName;
                                break;
                            }
                            // The brick's fname is looked up as a function key in the CPI entity.
                            // If it is found, both attributes are taken from that CPI function.
                            // Otherwise an error is logged and the brick is left unchanged.
                            case CPI_FUNCTIONS_LIBRARY: {
                                CpiFunctionLibraryEntity cpiFunctionLibraryEntity = piFunctionLibrary.getCpiFunctionLibraryEntity();
                                Map<String, CpiFunctionLibraryEntity.Function> cpiFunctionsMap =
                                    Utils.buildIdToObjectMap(cpiFunctionLibraryEntity.getFunctions(), CpiFunctionLibraryEntity.Function::getKey);
                                CpiFunctionLibraryEntity.Function cpiFunction = cpiFunctionsMap.get(oldFunctionName);

                                if (cpiFunction != null) {
                                    newFname = cpiFunction.getFname();
                                    newFns = cpiFunction.getFns();
                                } else {
                                    MigrationLogger.addMessage(
                                        this.migrationLogData,
                                        MigrationLogType.ERROR,
                                        MigrationLogStage.MAPPING_CONVERSION,
                                        String.format(
                                            "Can't find CPI function '%s' in '%s$%s'",
                                            oldFunctionName,
                                            cpiFunctionLibraryEntity.getFunctionLibrariesName(),
                                            cpiFunctionLibraryEntity.getJavaClassName()
                                        ),
                                        mappingName
                                    );
                                    return;
                                }
                                break;
                            }
                            // The fname must be a known PiFunction key because it is dereferenced.
                            // A function with a CPI entity maps to that entity's function with the
                            // same key; one without maps to the library's Groovy script.
                            case MAP_FUNCTIONS_INDIVIDUALLY: {
                                List<PiFunctionLibrary.PiFunction> piFunctions = piFunctionLibrary.getPiFunctions();
                                Map<String, PiFunctionLibrary.PiFunction> piFunctionMap = Utils.buildIdToObjectMap(
                                    piFunctions,
                                    PiFunctionLibrary.PiFunction::getKey
                                );
                                PiFunctionLibrary.PiFunction piFunction = piFunctionMap.get(oldFunctionName);
                                CpiFunctionLibraryEntity cpiFunctionLibraryEntity = piFunction.getCpiFunctionLibraryEntity();
                                if (cpiFunctionLibraryEntity != null) {
                                    Map<String, CpiFunctionLibraryEntity.Function>
                                        piFunctionKeyToFunction = Utils.buildIdToObjectMap(
                                        cpiFunctionLibraryEntity.getFunctions(),
                                        CpiFunctionLibraryEntity.Function::getKey
                                    );
                                    CpiFunctionLibraryEntity.Function cpiFunction = piFunctionKeyToFunction.get(piFunction.getKey());
                                    if (cpiFunction != null) {
                                        newFname = cpiFunction.getFname();
                                        newFns = cpiFunction.getFns();
                                    } else {
                                        MigrationLogger.addMessage(
                                            this.migrationLogData,
                                            MigrationLogType.ERROR,
                                            MigrationLogStage.MAPPING_CONVERSION,
                                            String.format("Can't find CPI function by piFunctionId '%s'", piFunction.getKey()),
                                            mappingName
                                        );
                                        return;
                                    }
                                } else {
                                    String fullName = MigrationUtils.buildGroovyScriptName(
                                        piFunctionLibrary.getFunctionLibraryEsrObject()
                                    );
                                    ScriptOutput scriptOutput = this.userDefinedFunctionsGroovyScripts.get(fullName);

                                    newFname = scriptOutput.getPiFunctionKeyToNameMap().getOrDefault(oldFunctionName, oldFunctionName);
                                    newFns = fullName;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Both attributes are written together, so fname and fns always point into the
                    // same script or library.
                    brickElement.setAttribute("fname", newFname);
                    brickElement.setAttribute("fns", newFns);
                }
            );
    }

    private void handleBrickElements(Element mappingToolElement) {
        // One flag is shared by the binding and sender/receiver passes. If either one sets it, the
        // MappingParameters script is added afterwards.
        MutableBoolean hasExtBindElement = new MutableBoolean(false);
        this.handleBrickElementsWithBindings(hasExtBindElement, mappingToolElement);
        this.handleBrickElementsWithDefaultPiFunctions(hasExtBindElement, mappingToolElement);
        this.handleBrickElementsWithVarType(mappingToolElement);

        if (hasExtBindElement.isTrue()) {
            this.addMappingParametersScript();
        }
    }

    /**
     * Only Func bricks that have bindings/param children are handed on.
     */
    private void handleBrickElementsWithBindings(MutableBoolean hasExtBindElement, Element mappingToolElement) {
        Namespace ns = mappingToolElement.getNamespace();
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(mappingToolElement, String.format("//%1$s:brick[@type='Func']", ns.getPrefix()), ns);
        for (Element brick : bricks) {
            List<Element> bindingParams = XmlJdom2Utils.getElementsByXPath(brick, String.format("%1$s:bindings/%1$s:param", ns.getPrefix()), ns);
            if (CollectionUtils.isEmpty(bindingParams)) {
                continue;
            }
            this.handleBrickElementWithBinding(brick, bindingParams, ns, hasExtBindElement);
        }
    }

    // Bindings of some default functions (sender, receiver) should be replaced by arguments
    private void handleBrickElementsWithDefaultPiFunctions(MutableBoolean hasExtBindElement, Element mappingToolElement) {
        // Before: mainBrick > arg(pin=p) > brick(fname=sender). After: mainBrick > new arg(pin=p)
        // > getHeader brick > old arg(no pin) > brick(fname=const, bindings with the header
        // constant). The const value thus becomes the key passed to getHeader.
        Namespace ns = mappingToolElement.getNamespace();
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(
            mappingToolElement,
            String.format("//%1$s:brick[@type='Func' and @fns='dflt' and (@fname='sender' or @fname='receiver')]", ns.getPrefix()),
            ns
        );
        for (Element brick : bricks) {
            String oldFname = brick.getAttributeValue("fname");

            // The brick is assumed to sit inside an arg that sits inside another brick, because
            // both parents are used directly.
            Element mainArg = brick.getParentElement();
            Element mainBrick = mainArg.getParentElement();

            Element mappingParametersBrick = createGetHeaderBrick(ns);
            Element mappingParametersArg = new Element("arg", ns);
            mappingParametersArg.addContent(mappingParametersBrick);
            String mainArgPin = mainArg.getAttributeValue("pin");
            // The pin moves to the new arg, so the getHeader call takes the original position in
            // mainBrick.
            if (mainArgPin != null) {
                mappingParametersArg.setAttribute("pin", mainArgPin);
                mainArg.removeAttribute("pin");
            }

            Element bindingsElement = createBindingsElement(ns, oldFname);

            brick.addContent(bindingsElement);
            brick.setAttribute("fname", "const");

            mainArg.detach();
            mappingParametersBrick.addContent(mainArg);
            mainBrick.addContent(mappingParametersArg);

            // Sets the flag so that handleBrickElements adds the script providing getHeader.
            hasExtBindElement.setValue(true);
        }
    }

    /**
     * A Var brick with a path that contains no "*" gets type Src, and gid "0" if it has a gid.
     * Bricks without a path, or whose path contains "*", are left as they are.
     */
    private void handleBrickElementsWithVarType(Element mappingToolElement) {
        Namespace ns = mappingToolElement.getNamespace();
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(mappingToolElement, String.format("//%1$s:brick[@type='Var']", ns.getPrefix()), ns);
        for (Element brick : bricks) {
            String path = brick.getAttributeValue("path");
            if (path == null) {
                continue;
            }
            if (!path.contains("*")) {
                Attribute typeAttribute = brick.getAttribute("type");
                typeAttribute.setValue("Src");

                Attribute gidAttribute = brick.getAttribute("gid");
                if (gidAttribute != null) {
                    gidAttribute.setValue("0");
                }
            }
        }
    }

    /**
     * Reads only the first imports element found. Every line not exactly equal to a default import
     * is reported with "import " removed, so "import java.text.*;" appears as "java.text.*;". All
     * such lines go into one ADVICE message.
     */
    private void checkImports(Element mappingToolElement, String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        List<String> notDefaultImports = new ArrayList<>();
        XmlJdom2Utils.getSingleElementByXPath(mappingToolElement, String.format("//%1$s:libstorage/%1$s:entry/%1$s:functionstorage/%1$s:imports", ns.getPrefix()), ns)
            .ifPresent(imports -> {
                    String allImports = imports.getValue();
                    String[] importValues = allImports.split("\n");
                    for (String importValue : importValues) {
                        if (!DEFAULT_IMPORTS.contains(importValue)) {
                            notDefaultImports.add(importValue.replace("import ", ""));
                        }
                    }
                }
            );
        if (!notDefaultImports.isEmpty()) {
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.ADVICE,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format("Message mapping has imports that are not default. Please check that they can be used in CPI. %s", StringUtils.join(notDefaultImports, ", ")),
                mappingName
            );
        }
    }

    /**
     * For each binding param there are three cases. On a dflt const brick with ext_bind, only the
     * param is renamed to "value". On other bricks with ext_bind, the param moves into a new const
     * brick under a new arg and the flag is set. Without ext_bind, the same move happens only when
     * fns names a known script or CPI library.
     */
    private void handleBrickElementWithBinding(
        Element brick,
        List<Element> bindingParams,
        Namespace ns,
        MutableBoolean hasExtBindElement
    ) {
        String fname = brick.getAttributeValue("fname");
        String fns = brick.getAttributeValue("fns");

        // The maximum pin is computed once per brick. Values not placed by parameter position are
        // appended after it.
        int maxPinValue = this.getMaxArgPinValue(brick, ns);

        // Built once per brick because every param checks membership in it.
        Set<String> cpiFunctionLibraryFnsList = this.getCpiFunctionLibraryFnsList();
        for (Element bindingParam : bindingParams) {
            // Each binding param must have a value child, because its ext_bind attribute is read
            // directly.
            Element valueElement = bindingParam.getChild("value", ns);
            String bindingParamName = bindingParam.getAttributeValue("name");
            String extBindValue = valueElement.getAttributeValue("ext_bind");
            Element bindingElement = bindingParam.getParentElement();

            if ("const".equals(fname) && "dflt".equals(fns)) {
                if (extBindValue != null) {
                    bindingParam.setAttribute("name", "value");
                }
            } else {
                if (extBindValue != null) {
                    bindingParam.setAttribute("name", "value");
                    hasExtBindElement.setValue(true);

                    // Example: the brick has arg pins 0 and 1, and the binding is the function's
                    // second input. The position is 1, so the old pin 1 shifts to 2 and the new
                    // arg gets 1. If no position is found, the new arg gets the maximum plus one,
                    // here 2.
                    Integer argumentPinValue = this.defineArgumentPinValue(fns, fname, bindingParamName);
                    if (argumentPinValue != null) {
                        this.shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(brick, ns, argumentPinValue);
                    } else {
                        maxPinValue++;
                        argumentPinValue = maxPinValue;
                    }

                    Element constFunctionBrick = createConstantBrick(ns);
                    Element constFunctionArg = new Element("arg", ns);
                    constFunctionArg.addContent(constFunctionBrick);
                    constFunctionArg.setAttribute("pin", String.valueOf(argumentPinValue));

                    // The param is moved out of the original bindings and wrapped in new bindings
                    // under the const brick, so the function receives it as an argument.
                    bindingElement.detach();
                    bindingParam.detach();
                    Element newBindingsElement = new Element("bindings", ns);
                    newBindingsElement.addContent(bindingParam);

                    constFunctionBrick.addContent(newBindingsElement);

                    brick.addContent(constFunctionArg);
                } else {
                    // Bindings without ext_bind are converted only for Groovy scripts or CPI
                    // library functions. Other functions keep their bindings.
                    if (this.userDefinedFunctionsGroovyScripts.containsKey(fns) || cpiFunctionLibraryFnsList.contains(fns)) {
                        Integer pinValueForParameter = this.defineArgumentPinValue(fns, fname, bindingParamName);
                        if (pinValueForParameter != null) {
                            this.shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(brick, ns, pinValueForParameter);
                        } else {
                            maxPinValue++;
                            pinValueForParameter = maxPinValue;
                        }

                        Element constFunctionBrickElement = createConstantBrick(ns);
                        Element arg = new Element("arg", ns);
                        arg.addContent(constFunctionBrickElement);
                        arg.setAttribute("pin", String.valueOf(pinValueForParameter));

                        bindingParam.setAttribute("name", "value");
                        bindingElement.detach();
                        bindingParam.detach();
                        Element newBindingsElement = new Element("bindings", ns);
                        newBindingsElement.addContent(bindingParam);

                        constFunctionBrickElement.addContent(newBindingsElement);

                        brick.addContent(arg);
                    }
                }
            }
        }
    }

    /**
     * Pins that are missing or empty are skipped. With pins "0" and "2" the result is 2, and with
     * no args it is 0. A non-numeric pin throws NumberFormatException.
     */
    private int getMaxArgPinValue(Element brickElement, Namespace ns) {
        int maxPinValue = 0;
        List<Element> argsElements = XmlJdom2Utils.getElementsByXPath(brickElement, String.format("%1$s:arg", ns.getPrefix()), ns);
        if (CollectionUtils.isNotEmpty(argsElements)) {
            for (Element argsElement : argsElements) {
                String pinValue = argsElement.getAttributeValue("pin");
                if (StringUtils.isEmpty(pinValue)) {
                    continue;
                }
                int pin = Integer.parseInt(pinValue);
                if (pin > maxPinValue) {
                    maxPinValue = pin;
                }
            }
        }
        return maxPinValue;
    }

    private int getMaxPosValue(Element libstorageElement, Namespace ns) {
        int maxPosValue = 0;
        List<Element> refElements = XmlJdom2Utils.getElementsByXPath(libstorageElement, String.format("%1$s:entry/%1$s:libref/%1$s:ref[@role='UsedFuncLib']", ns.getPrefix()), ns);
        if (CollectionUtils.isNotEmpty(refElements)) {
            for (Element refElement : refElements) {
                String posValue = refElement.getAttributeValue("pos");
                if (StringUtils.isEmpty(posValue)) {
                    continue;
                }
                int pin = Integer.parseInt(posValue);
                if (pin > maxPosValue) {
                    maxPosValue = pin;
                }
            }
        }
        return maxPosValue;
    }

    private int getMaxPosValueUserFuncLib(Element lnksElement, Namespace ns) {
        int maxPosValue = 0;
        List<Element> lnkRoleElements = XmlJdom2Utils.getElementsByXPath(lnksElement, String.format("%1$s:lnkRole[@role='UsedFuncLib']", ns.getPrefix()), ns);
        if (CollectionUtils.isNotEmpty(lnkRoleElements)) {
            for (Element refElement : lnkRoleElements) {
                String posValue = refElement.getAttributeValue("pos");
                if (StringUtils.isEmpty(posValue)) {
                    continue;
                }
                int pin = Integer.parseInt(posValue);
                if (pin > maxPosValue) {
                    maxPosValue = pin;
                }
            }
        }
        return maxPosValue;
    }

    /**
     * Only Groovy scripts keyed by fns are searched, so CPI library functions always get null and
     * are appended. Counting parameters of type "0" or "2" up to and including the named one gives
     * the result. For types [0 a, 1 c, 2 b], name "b" gives 2−1=1. A missing function or argument
     * also gives null.
     */
    private Integer defineArgumentPinValue(String fns, String fname, String argName) {
        ScriptOutput scriptOutput = this.userDefinedFunctionsGroovyScripts.get(fns);
        if (scriptOutput == null) {
            return null;
        }

        FunctionData functionData = null;
        for (FunctionData currentFunctionData : scriptOutput.getFunctionDataList()) {
            if (fname.equals(currentFunctionData.getFunctionName())) {
                functionData = currentFunctionData;
                break;
            }
        }
        if (functionData == null) {
            return null;
        }

        List<FunctionData.FunctionParameter> functionParameters = functionData.getFunctionParameters();

        int inputArgumentsCounter = 0;
        // -1 because PI/PO starts the numbering of arguments with 0
        for (FunctionData.FunctionParameter functionParameter : functionParameters) {
            if ("0".equals(functionParameter.getType()) || "2".equals(functionParameter.getType())) {
                inputArgumentsCounter++;
            }
            if (argName.equals(functionParameter.getArgumentName())) {
                return inputArgumentsCounter - 1;
            }
        }
        return null;
    }

    /**
     * Every arg whose pin is at least the new pin is moved up by one; for pins 0,1,2 and a new pin
     * of 1, the result is 0,2,3. A missing pin counts as 0, so it is set to "1" when the new pin
     * is 0.
     */
    private void shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(Element brickElement, Namespace ns, int newArgumentPinValue) {
        List<Element> argsElements = XmlJdom2Utils.getElementsByXPath(brickElement, String.format("%1$s:arg", ns.getPrefix()), ns);
        if (CollectionUtils.isEmpty(argsElements)) {
            return;
        }

        for (Element argsElement : argsElements) {
            int pin = 0;
            String pinValue = argsElement.getAttributeValue("pin");
            if (StringUtils.isNotEmpty(pinValue)) {
                pin = Integer.parseInt(pinValue);
            }
            if (pin >= newArgumentPinValue) {
                argsElement.setAttribute("pin", String.valueOf(pin + 1));
            }
        }
    }

    /**
     * The getHeader brick resolves to the function of that name in the MappingParameters script
     * added by addMappingParametersScript.
     */
    private Element createGetHeaderBrick(Namespace ns) {
        Element mappingParametersBrick = new Element("brick", ns);
        mappingParametersBrick.setAttribute("type", "Func");
        mappingParametersBrick.setAttribute("fname", "getHeader");
        mappingParametersBrick.setAttribute("fns", MAPPING_PARAMETERS);
        return mappingParametersBrick;
    }

    /**
     * The const function comes from the default namespace. Its value comes from the bindings
     * element added to it.
     */
    private Element createConstantBrick(Namespace ns) {
        Element brick = new Element("brick", ns);
        brick.setAttribute("fname", "const");
        brick.setAttribute("fns", "dflt");
        brick.setAttribute("type", "Func");
        return brick;
    }

    /**
     * "sender" selects one constant header name; any other value, in practice "receiver", selects
     * the other.
     */
    private Element createBindingsElement(Namespace ns, String oldFname) {
        Element bindingsElement = new Element("bindings", ns);
        Element paramElement = new Element("param", ns);
        paramElement.setAttribute("name", "value");
        Element valueElement = new Element("value", ns);
        valueElement.setText("sender".equals(oldFname) ? "SAP_Sender" : "SAP_Receiver");
        paramElement.addContent(valueElement);
        bindingsElement.addContent(paramElement);
        return bindingsElement;
    }

    /**
     * A MappingParameters.groovy from the registry is preferred. Otherwise a built-in script
     * defines mappingParameters, which reads a context property, and getHeader, which reads a
     * header. Both return "" instead of null. The put replaces any earlier entry under this key.
     */
    private void addMappingParametersScript() {
        byte[] lookupPayload = this.getMappingParametersScriptPayloadFromSharedArtifactRegistry();
        if (lookupPayload != null) {
            this.userDefinedFunctionsGroovyScripts.put(
                MAPPING_PARAMETERS,
                new ScriptOutput(MAPPING_PARAMETERS, new String(lookupPayload, StandardCharsets.UTF_8), new HashMap<>())
            );
        } else {
            ScriptOutput scriptOutput = new ScriptOutput(
                MAPPING_PARAMETERS,
                "import com.sap.it.api.mapping.*\n" +
                    "\n" +
                    "def String mappingParameters(String key, MappingContext context) {\n" +
                    "    String content = context.getProperty(key)\n" +
                    "\treturn content != null ? content : \"\"\n" +
                    "}\n" +
                    "\n" +
                    "def String getHeader(String key, MappingContext context) {\n" +
                    "    String content = context.getHeader(key)\n" +
                    "\treturn content != null ? content : \"\"\n" +
                    "}",
                new HashMap<>()
            );
            this.userDefinedFunctionsGroovyScripts.put(MAPPING_PARAMETERS, scriptOutput);
        }
    }

    /**
     * The oid attribute is required, and an unknown oid throws MissingLinkException. The extension
     * follows the same rule as withExternalDefinition, so the link points to the file that was
     * actually stored. The first two elem texts are read as name and namespace before
     * processLinkElement overwrites them.
     */
    private void processExternalMessageLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems) {
        Attribute oidAttribute = XmlJdom2Utils.getAttribute(lnkKeyElement, OID_ATTRIBUTE_NAME)
            .orElseThrow(() -> new IllegalStateException("Link to child object doesn't contain attribute oid"));

        ExternalDefinitionEntity externalDefinitionEntity = this.externalMessageIdToExternalDefinitionEntity.get(oidAttribute.getValue());
        if (externalDefinitionEntity == null) {
            throwMissingLinkException("External Message", getExternalMessageNameFromKey(lnkKeyElement), oidAttribute.getValue());
        }
        String extension = ExternalDefinitionCategory.WSDL.equals(
            externalDefinitionEntity.getExternalDefinitionMetadata().getCategory()
        ) || externalDefinitionEntity.getExternalWsdlPayload() != null ? "wsdl" : "xsd";
        this.processLinkElement(lnkKeyElement, lnkKeyElems, externalDefinitionEntity.getExternalDefinitionMetadata().getSwcName(), lnkKeyElems.get(0).getText(), lnkKeyElems.get(1).getText(), extension);

        this.processExternalMessageRootElementValue(lnkKeyElems, externalDefinitionEntity);
    }

    /**
     * Applies only to WSDL-backed entities whose key has at least four elems: third is the root
     * message, fourth its namespace. A cached value for the message name is used directly.
     * Otherwise the payload is searched for the message's part element reference. A prefixed
     * reference supplies the root name and may update the namespace; an unprefixed one leaves the
     * elem unchanged.
     */
    private void processExternalMessageRootElementValue(List<Element> lnkKeyElems, ExternalDefinitionEntity externalDefinitionEntity) {
        if (externalDefinitionEntity == null || !(
            ExternalDefinitionCategory.WSDL.equals(externalDefinitionEntity.getExternalDefinitionMetadata().getCategory()) ||
                externalDefinitionEntity.getExternalWsdlPayload() != null
        ) || lnkKeyElems.size() < 4) {
            return;
        }
        Element rootMessageElem = lnkKeyElems.get(2);
        String rootMessageValue = rootMessageElem.getText();
        Element namespaceElem = lnkKeyElems.get(3);
        // For example, "X.Y" in the IDoc messages namespace becomes "Y", and the namespace elem
        // becomes empty.
        if (SAP_IDOC_MESSAGES_NAMESPACE.equals(namespaceElem.getText()) && rootMessageValue.contains(".")) {
            rootMessageElem.setText(rootMessageValue.substring(rootMessageValue.indexOf(".") + 1));
            namespaceElem.setText("");
        } else {
            String rootElementValue = externalDefinitionEntity.getExternalMessageNameToRootElementValue().get(rootMessageValue);
            if (rootElementValue != null) {
                rootMessageElem.setText(rootElementValue);
                return;
            } else {
                // Searches the external WSDL payload when there is one, and the XI object payload
                // otherwise.
                String externalDefinitionPayload = new String(
                    externalDefinitionEntity.getExternalWsdlPayload() != null ? externalDefinitionEntity.getExternalWsdlPayload() : externalDefinitionEntity.getXiObjectPayload(),
                    StandardCharsets.UTF_8
                );
                Matcher wsdlNamespaceMatcher = WSDL_NAMESPACE_PATTERN.matcher(externalDefinitionPayload);

                List<String> wsdlNamespacePrefixes = new ArrayList<>();
                // Collects every WSDL-namespace prefix with a colon added. A default declaration
                // contributes an empty alternative, which matches unprefixed message tags.
                while (wsdlNamespaceMatcher.find()) {
                    String wsdlNamespacePrefix = wsdlNamespaceMatcher.group(1);
                    if (StringUtils.isNotEmpty(wsdlNamespacePrefix)) {
                        wsdlNamespacePrefix = String.format("%s:", wsdlNamespacePrefix);
                    }
                    wsdlNamespacePrefixes.add(wsdlNamespacePrefix);
                }

                if (wsdlNamespacePrefixes.isEmpty()) {
                    return;
                }
                // With prefixes "wsdl:" and "" this builds "(?:wsdl:|)". The pattern then matches
                // <wsdl:message name="M"> followed by a part tag whose element attribute is
                // captured, across lines because of DOTALL.
                String wsdlNamespacePrefixesNonCapturingGroup = String.format("(?:%s)", StringUtils.join(wsdlNamespacePrefixes, "|"));
                Pattern regexPattern = Pattern.compile(
                    String.format(
                        "<%1$smessage\\s+name=\"%2$s\">\\s*<%1$spart\\s+[^>]*?\\s*element=\"([^\"]+)\"",
                        wsdlNamespacePrefixesNonCapturingGroup,
                        rootMessageValue
                    ),
                    Pattern.DOTALL
                );
                Matcher matcher = regexPattern.matcher(externalDefinitionPayload);
                if (matcher.find()) {
                    String elementValue = matcher.group(1);
                    // For element="tns:Order", the prefix "tns" is used to look up its namespace,
                    // and "Order" becomes the root element value.
                    if (elementValue.contains(":")) {
                        String[] splitValues = elementValue.split(":");
                        String namespacePrefix = splitValues[0];
                        rootElementValue = splitValues[1];
                        this.updateNamespaceElementValueIfNecessary(namespaceElem, wsdlNamespacePrefixesNonCapturingGroup, rootMessageValue, namespacePrefix, externalDefinitionPayload);
                    }
                    if (rootElementValue != null) {
                        rootMessageElem.setText(rootElementValue);
                        // The result is cached on the entity, so later links to the same message
                        // name skip the search.
                        externalDefinitionEntity.getExternalMessageNameToRootElementValue().put(rootMessageValue, rootElementValue);
                    }
                }
            }
        }
    }

    /**
     * Looks for an xmlns declaration of the given prefix inside that message's part start tag.
     * Only if one is found does the namespace elem take its URI; declarations elsewhere in the
     * payload are not examined.
     */
    private void updateNamespaceElementValueIfNecessary(
        Element namespaceElem,
        String wsdlNamespacePrefixesNonCapturingGroup,
        String rootMessageValue,
        String namespacePrefixValue,
        String externalDefinitionPayload
    ) {
        Pattern namespacePattern = Pattern.compile(
            String.format(
                "<%1$smessage\\s+name=\"%2$s\">\\s*<%1$spart\\s+[^>]*?\\s*xmlns:%3$s=\"([^\"]+)\"",
                wsdlNamespacePrefixesNonCapturingGroup,
                rootMessageValue,
                namespacePrefixValue
            ),
            Pattern.DOTALL
        );
        Matcher namespaceMatcher = namespacePattern.matcher(externalDefinitionPayload);
        if (namespaceMatcher.find()) {
            String namespaceValue = namespaceMatcher.group(1);
            namespaceElem.setText(namespaceValue);
        }
    }

    /**
     * Detaches the key's grandparent, which is the lnkRole for descriptor links and the ref for
     * libstorage keys. For libstorage keys it also records the entry name against the oid and
     * removes the entry, so addLinksToFunctionLibraries can add fresh links. The oid attribute
     * must be present.
     */
    private void processFunctionLibraryLinkElement(Element lnkKeyElement, Element libstorageEntry) {
        Element existingLnkRoleElement = lnkKeyElement.getParentElement().getParentElement();
        existingLnkRoleElement.detach();

        String oid = lnkKeyElement.getAttribute(OID_ATTRIBUTE_NAME).getValue();

        if (libstorageEntry != null) {
            this.libstorageEntryNameToFunctionLibraryOidOrLocalFunctionsScriptName.put(libstorageEntry.getAttributeValue("name"), oid);
            libstorageEntry.detach();
        }
    }

    /**
     * Appends the library name, CPI package and Java package as three new elems of the inner key.
     * It then adds a functions element under the ref, with one function per CPI function and one
     * argument per parameter. "[]" is stripped from types, so "String[]" becomes "String".
     */
    private void buildLibstorageEntryForCpiFunctionLibrary(
        Element lnkKeyElement,
        Namespace ns,
        CpiFunctionLibraryEntity cpiFunctionLibraryEntity
    ) {
        this.addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getFunctionLibrariesName());
        this.addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getCpiPackageName());
        this.addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getJavaPackageName());

        Element refElement = lnkKeyElement.getParentElement().getParentElement();
        Element functionsElement = new Element("functions", ns);
        for (CpiFunctionLibraryEntity.Function function : cpiFunctionLibraryEntity.getFunctions()) {
            Element functionElement = new Element("function", ns);
            functionElement.setAttribute("executionType", function.getExecutionType());
            functionElement.setAttribute("fname", function.getFname());
            functionElement.setAttribute("name", function.getJavaFunctionName());

            for (CpiFunctionLibraryEntity.UDFParam param : function.getParams()) {
                Element argumentElement = new Element("argument", ns);
                argumentElement.setAttribute("name", param.getParamName());
                argumentElement.setText(param.getParamType().replace("[]", ""));

                functionElement.addContent(argumentElement);
            }
            functionsElement.addContent(functionElement);
        }
        refElement.addContent(functionsElement);
    }

    private void processMessageTypeLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems, Map<String, ESRObject> objectIdToObject) {
        ESRObject messageType = this.getLinkedObjectByOid(lnkKeyElement, objectIdToObject, "Message Type");
        if (CollectionUtils.isEmpty(messageType.getLinkedObjects())) {
            throw new MissingLinkException(
                String.format(
                    "Message type with name %s was found for message mapping %s, but doesn't contain linked objects (Data types)",
                    messageType.getName(),
                    this.name
                )
            );
        }
        ESRObject dataType = objectIdToObject.get(messageType.getLinkedObjects().get(0).getObjectId());

        this.processLinkElement(lnkKeyElement, lnkKeyElems, dataType.getSwcName(), dataType.getName(), dataType.getNamespace());
        this.addElementsWithNameAndNamespaceToLinkElement(lnkKeyElement, dataType, dataType.getNamespace());
    }

    /**
     * Resolves the link against the objects in wsdlPayloads. Missing objects throw
     * MissingLinkException. The key is pointed at the .wsdl file, and the message type name plus
     * its XML payload namespace, or its namespace when that is absent, are appended as two more
     * elems.
     */
    private void processMessageTypeLinkElementWsdl(Element lnkKeyElement, List<Element> lnkKeyElems) {
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(
            new ArrayList<>(this.wsdlPayloads.keySet()),
            ESRObject::getObjectId
        );
        ESRObject messageType = this.getLinkedObjectByOid(lnkKeyElement, objectIdToObject, "Message Type");

        this.processLinkElement(lnkKeyElement, lnkKeyElems, messageType.getSwcName(), messageType.getName(), messageType.getNamespace(), "wsdl");
        this.addElementElem(lnkKeyElement, messageType.getName());
        this.addElementElem(lnkKeyElement, messageType.getXmlPayloadNsOrNamespace());
    }

    /**
     * Points the link at the IDoc's .xsd file. It then appends the schema's root name and an empty
     * namespace and makes sure the schema declares a root element.
     */
    private void processIDocLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems, Map<String, ESRObject> objectIdToObject) {
        ESRObject iDoc = this.getLinkedObjectByOid(lnkKeyElement, objectIdToObject, "IDoc");

        this.processLinkElement(lnkKeyElement, lnkKeyElems, iDoc.getSwcName(), iDoc.getName(), iDoc.getNamespace());
        this.addElementsWithNameAndNamespaceToLinkElement(lnkKeyElement, iDoc, "");
    }

    /**
     * Points the link at the RFC message's .xsd file and appends its namespace elem. It then adds
     * a root element named after the message when the schema has no top-level element.
     */
    private void processRfcMessageLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems, Map<String, ESRObject> objectIdToObject) {
        ESRObject rfcMessage = this.getLinkedObjectByOid(lnkKeyElement, objectIdToObject, "RFC Message");

        this.processLinkElement(lnkKeyElement, lnkKeyElems, rfcMessage.getSwcName(), rfcMessage.getName(), rfcMessage.getNamespace());
        this.addElementElem(lnkKeyElement, rfcMessage.getNamespace());

        Document schema = this.parseSchema(rfcMessage);
        this.addRootElementToSchemaIfItIsNeeded(rfcMessage, schema, rfcMessage.getName(), rfcMessage.getNamespace());
    }

    /**
     * Removes the whole lnkRole and logs a manual action naming "<mapping>Lookup.groovy" as the
     * file to adjust.
     */
    private void processRfcLinkElement(Element lnkElement, Namespace ns, String mappingName) {
        String lookupScriptFullName = String.format("%sLookup.groovy", mappingName);
        Element lnkRoleElement = (Element) lnkElement.getParent();
        lnkRoleElement.detach();

        MigrationLogger.addMessage(
            this.migrationLogData,
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.MAPPING_CONVERSION,
            String.format("Message mapping %s has a link to RFC. Open and modify %s", mappingName, lookupScriptFullName),
            mappingName
        );
    }

    /**
     * lnks and the mapping-tool project are required, and libstorage is created if absent. Each
     * script gets a gsh lnkRole and libstorage entry. Each CPI entity gets a java lnkRole and an
     * entry named "<libraries>$<class>" with its functions. Both counters continue across the two
     * loops, so two scripts and one library give kpos and pos values 1, 2 and 3.
     */
    private void addLinksToFunctionLibraries(Document resultMessageMapping) {
        Element rootElement = resultMessageMapping.getRootElement();
        Namespace ns = rootElement.getNamespace();
        Element lnksElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(resultMessageMapping, String.format("//%1$s:generic/%1$s:lnks", ns.getPrefix()), ns);

        MutableInt linksFuncLibsCounter = new MutableInt(0);
        Element mappingToolProjectElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            resultMessageMapping,
            String.format("//%1$s:mappingtool/%1$s:project", ns.getPrefix()),
            ns
        );

        Element libstorageElement = mappingToolProjectElement.getChild("libstorage", ns);
        if (libstorageElement == null) {
            libstorageElement = new Element("libstorage", ns);
            mappingToolProjectElement.addContent(libstorageElement);
        }
        MutableInt libstorageFuncLibsCounter = new MutableInt(0);

        for (Map.Entry<String, ScriptOutput> entry : this.userDefinedFunctionsGroovyScripts.entrySet()) {
            Element lnkRoleElement = this.createLnkRoleElementForGroovyScript(entry.getKey() + ".groovy", ns, linksFuncLibsCounter);
            lnksElement.addContent(lnkRoleElement);

            Element libstorageEntryElement = this.createLibstorageEntryElementForGroovyScript(entry.getKey(), ns, libstorageFuncLibsCounter);
            libstorageElement.addContent(libstorageEntryElement);
        }

        Set<CpiFunctionLibraryEntity> allCpiFunctionLibraryEntities = this.getAllCpiFunctionLibraryEntities();
        for (CpiFunctionLibraryEntity cpiFunctionLibraryEntity : allCpiFunctionLibraryEntities) {
            Element lnkRoleElement = this.createLnkRoleElementForFunctionLibrary(
                cpiFunctionLibraryEntity.getFileName(),
                cpiFunctionLibraryEntity.getFilePath(),
                cpiFunctionLibraryEntity.getFunctionLibrariesOid(),
                ns,
                linksFuncLibsCounter
            );
            lnksElement.addContent(lnkRoleElement);

            String entryName = String.format(
                "%s$%s",
                cpiFunctionLibraryEntity.getFunctionLibrariesName(),
                cpiFunctionLibraryEntity.getJavaClassName()
            );
            Element libstorageEntryElement = this.createLibstorageEntryElementForFunctionLibrary(
                entryName,
                cpiFunctionLibraryEntity.getFileName(),
                cpiFunctionLibraryEntity.getFunctionLibrariesOid(),
                cpiFunctionLibraryEntity.getFilePath(),
                ns,
                libstorageFuncLibsCounter
            );
            // Each freshly built entry has exactly one inner key, and it receives the CPI library
            // details.
            List<Element> lnkKeyElements = XmlJdom2Utils.getElementsByXPath(
                libstorageEntryElement,
                String.format(
                    "%1$s:libref/%1$s:ref[@role='UsedFuncLib']/%1$s:key/%1$s:key",
                    ns.getPrefix()
                ),
                ns
            );
            for (Element lnkKeyElement : lnkKeyElements) {
                this.buildLibstorageEntryForCpiFunctionLibrary(lnkKeyElement, ns, cpiFunctionLibraryEntity);
            }
            libstorageElement.addContent(libstorageEntryElement);
        }
    }

    /**
     * The script name passed in already ends in ".groovy". The second elem holds the fixed script
     * folder path.
     */
    private Element createLnkRoleElementForGroovyScript(
        String scriptName,
        Namespace ns,
        MutableInt kposCounter
    ) {
        return new Element("lnkRole", ns)
            .setAttribute("role", "UsedFuncLib")
            .setAttribute("kpos", String.valueOf(kposCounter.incrementAndGet()))
            .addContent(
                new Element("lnk", ns)
                    .setAttribute("rMode", "R")
                    .addContent(
                        new Element("key", ns)
                            .setAttribute(TYPE_ID_ELEMENT_NAME, "gsh")
                            .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                            .addContent(
                                new Element("elem", ns).setText(scriptName)
                            )
                            .addContent(
                                new Element("elem", ns)
                                    .setText("src/main/resources/script")
                            )
                    )
            );
    }

    /**
     * Java library link whose key carries the library oid along with the file name and path elems.
     */
    private Element createLnkRoleElementForFunctionLibrary(
        String scriptName,
        String path,
        String oid,
        Namespace ns,
        MutableInt kposCounter
    ) {
        return new Element("lnkRole", ns)
            .setAttribute("kpos", String.valueOf(kposCounter.incrementAndGet()))
            .setAttribute("role", "UsedFuncLib")
            .addContent(
                new Element("lnk", ns)
                    .setAttribute("rMode", "R")
                    .addContent(
                        new Element("key", ns)
                            .setAttribute(TYPE_ID_ELEMENT_NAME, "java")
                            .setAttribute(OID_ATTRIBUTE_NAME, oid)
                            .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                            .addContent(
                                new Element("elem", ns).setText(scriptName)
                            )
                            .addContent(
                                new Element("elem", ns).setText(path)
                            )
                    )
            );
    }

    /**
     * The entry name is the bare script name, the same fns value that renamed bricks use, while
     * its key elem holds the name with ".groovy".
     */
    private Element createLibstorageEntryElementForGroovyScript(
        String scriptName,
        Namespace ns,
        MutableInt posCounter
    ) {
        return new Element("entry", ns)
            .setAttribute("name", scriptName)
            .addContent(
                new Element("libref", ns)
                    .addContent(
                        new Element("ref", ns)
                            .setAttribute("role", "UsedFuncLib")
                            .setAttribute("pos", String.valueOf(posCounter.incrementAndGet()))
                            .addContent(
                                new Element("key", ns)
                                    .addContent(
                                        new Element("key", ns)
                                            .setAttribute(TYPE_ID_ELEMENT_NAME, "gsh")
                                            .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                                            .addContent(
                                                new Element("elem", ns).setText(String.format("%s.groovy", scriptName))
                                            )
                                            .addContent(
                                                new Element("elem", ns)
                                                    .setText("src/main/resources/script")
                                            )
                                    )
                            )
                    )
            );
    }

    /**
     * The entry is named after the library and class, matching nothing in the bricks directly,
     * while the key elems hold the file name and path.
     */
    private Element createLibstorageEntryElementForFunctionLibrary(
        String scriptName,
        String fileName,
        String oid,
        String path,
        Namespace ns,
        MutableInt posCounter
    ) {
        return new Element("entry", ns)
            .setAttribute("name", scriptName)
            .addContent(
                new Element("libref", ns)
                    .addContent(
                        new Element("ref", ns)
                            .setAttribute("role", "UsedFuncLib")
                            .setAttribute("pos", String.valueOf(posCounter.incrementAndGet()))
                            .addContent(
                                new Element("key", ns)
                                    .addContent(
                                        new Element("key", ns)
                                            .setAttribute(TYPE_ID_ELEMENT_NAME, "java")
                                            .setAttribute(OID_ATTRIBUTE_NAME, oid)
                                            .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                                            .addContent(
                                                new Element("elem", ns).setText(fileName)
                                            )
                                            .addContent(
                                                new Element("elem", ns)
                                                    .setText(path)
                                            )
                                    )
                            )
                    )
            );
    }

    /**
     * Only lnkRole elements whose role is "RFC" or "p_RFC" are removed. Other roles, or a missing
     * role, leave the link as it is.
     */
    private void processAdapterMetadataElement(Element lnkElement) {
        Element lnkRoleElement = (Element) lnkElement.getParent();
        Attribute roleAttribute = lnkRoleElement.getAttribute("role");
        if (roleAttribute == null) {
            return;
        }
        if ("RFC".equals(roleAttribute.getValue()) || "p_RFC".equals(roleAttribute.getValue())) {
            lnkRoleElement.detach();
        }
    }

    /**
     * The name comes from the schema itself, not from the ESR object. The namespace is passed in,
     * which is empty for IDocs.
     */
    private void addElementsWithNameAndNamespaceToLinkElement(Element lnkKeyElement, ESRObject esrObject, String namespace) {
        Document schema = this.parseSchema(esrObject);
        String name = this.getNameFromSchema(schema);

        this.addElementElem(lnkKeyElement, name);
        this.addElementElem(lnkKeyElement, namespace);

        this.addRootElementToSchemaIfItIsNeeded(esrObject, schema, name, namespace);
    }

    /**
     * Defaults to the xsd extension.
     */
    private void processLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems, String swcName, String name, String namespace) {
        this.processLinkElement(lnkKeyElement, lnkKeyElems, swcName, name, namespace, "xsd");
    }

    /**
     * Needs at least two elems. For name "Order" with extension xsd, the first elem becomes
     * "Order.xsd". The second becomes "src/main/resources/xsd/<swc>/<namespace>", with both parts
     * formatted for file names. The oid is removed, so the link refers to the file alone.
     */
    private void processLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems, String swcName, String name, String namespace, String extension) {
        lnkKeyElement.setAttribute(TYPE_ID_ELEMENT_NAME, extension).setAttribute(VERSION_ELEMENT_NAME, "1.1");

        lnkKeyElems.get(0).setText(String.format("%s.%s", name, extension));

        String fullXsdPath = this.buildFullPath(swcName, namespace, extension);
        lnkKeyElems.get(1).setText(fullXsdPath);
        lnkKeyElement.removeAttribute(OID_ATTRIBUTE_NAME);
    }

    /**
     * The oid attribute is required. An oid that is not in the map throws MissingLinkException,
     * naming the link as the first two key children joined by "|".
     */
    private ESRObject getLinkedObjectByOid(Element lnkKeyElement, Map<String, ESRObject> objectIdToObject, String objectTypeTitle) {
        Attribute oidAttribute = XmlJdom2Utils.getAttribute(lnkKeyElement, OID_ATTRIBUTE_NAME)
            .orElseThrow(() -> new IllegalStateException("Link to child object doesn't contain attribute 'oid'"));
        ESRObject esrObject = objectIdToObject.get(oidAttribute.getValue());
        if (esrObject == null) {
            throwMissingLinkException(objectTypeTitle, getNameFromKey(lnkKeyElement), oidAttribute.getValue());
        }
        return esrObject;
    }

    /**
     * Parses the stored bytes for the object. A parse failure becomes IllegalArgumentException
     * naming the object type and name.
     */
    private Document parseSchema(ESRObject esrObject) {
        try {
            return XmlJdom2Utils.getDocument(this.dependentSchemas.get(esrObject));
        } catch (JDOMException | IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot parse schema of %s with name %s: %s",
                    esrObject.getObjectType().getTitle(), esrObject.getName(), ex.getMessage()
                )
            );
        }
    }

    /**
     * If the root's default namespace differs from the given one, that namespace is declared as
     * the default. If the root has no top-level element, one is appended with name and type set to
     * the root name. For a schema with only complexType "Order", this adds element name="Order"
     * type="Order". The updated bytes replace the map entry.
     */
    private void addRootElementToSchemaIfItIsNeeded(ESRObject esrObject, Document schema, String rootElementName, String namespace) {
        try {
            Element rootElement = schema.getRootElement();
            if (rootElement.getNamespace("") == null || !namespace.equals(rootElement.getNamespace("").getURI())) {
                rootElement.addNamespaceDeclaration(Namespace.getNamespace(namespace));
            }
            List<Element> elements = rootElement.getChildren("element", rootElement.getNamespace());
            if (CollectionUtils.isEmpty(elements)) {
                Element element = new Element("element");
                element.setNamespace(rootElement.getNamespace());
                element.setAttribute("name", rootElementName);
                element.setAttribute("type", rootElementName);
                rootElement.addContent(element);
            }

            this.dependentSchemas.put(esrObject, XmlJdom2Utils.xmlDocumentToByteArray(schema));
        } catch (IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot update schema of %s type with name %s: %s",
                    esrObject.getObjectType().getTitle(), esrObject.getName(), ex.getMessage()
                )
            );
        }
    }

    /**
     * Returns the name of the first top-level element, else the name of the first complexType,
     * else "". A missing name attribute also gives "".
     */
    private String getNameFromSchema(Document schema) {
        Element schemaElement = schema.getRootElement();
        Namespace ns = schemaElement.getNamespace();
        Element element = schemaElement.getChild("element", ns);
        if (element != null) {
            return XmlJdom2Utils.getAttribute(element, "name").orElse(new Attribute("name", "")).getValue();
        }
        Element complexTypeElement = schemaElement.getChild("complexType", ns);
        if (complexTypeElement == null) {
            return "";
        }
        return XmlJdom2Utils.getAttribute(complexTypeElement, "name").orElse(new Attribute("name", "")).getValue();
    }

    /**
     * The new elem takes the parent's namespace so it matches the existing elem children.
     */
    private void addElementElem(Element parentElement, String text) {
        Element element = new Element("elem");
        element.setNamespace(parentElement.getNamespace());
        element.setText(text);
        parentElement.addContent(element);
    }

    /**
     * Only DATA_TYPE entries are passed on; other schemas keep their include locations.
     */
    private void processDataTypeSchemas() {
        List<ESRObject> dataTypes = this.dependentSchemas.keySet().stream()
            .filter(esrObject -> TrackedObjectType.DATA_TYPE == esrObject.getObjectType())
            .collect(Collectors.toList());

        updateIncludeElementInDataTypeSchemas(dataTypes);
    }

    /**
     * Linked data types are found by full name. Only data types that have links are rewritten;
     * others are left byte-for-byte as they are.
     */
    private void updateIncludeElementInDataTypeSchemas(List<ESRObject> dataTypes) {
        Map<String, ESRObject> fullNameToDataTypeMap = Utils.buildIdToObjectMap(dataTypes, ESRObject::getFullName);
        dataTypes.forEach(
            dataType -> {
                if (CollectionUtils.isEmpty(dataType.getLinkedObjects())) {
                    return;
                }
                this.dependentSchemas.put(
                    dataType,
                    this.updateIncludeElementsInDataTypeSchema(dataType, this.dependentSchemas.get(dataType), fullNameToDataTypeMap)
                );
            }
        );
    }

    /**
     * Each include's schemaLocation becomes "<name>.xsd" of the data type whose full name equals
     * "name|namespace|swc" from the old location, or "BROKEN_DATA_TYPE.xsd" when none matches. A
     * location missing keyelements or swc throws IllegalStateException, which becomes
     * IllegalArgumentException only when the schema bytes themselves cannot be read or written.
     */
    private byte[] updateIncludeElementsInDataTypeSchema(ESRObject dataType, byte[] schema, Map<String, ESRObject> fullNameToDataTypeMap) {
        try {
            Document document = XmlJdom2Utils.getDocument(schema);
            Element rootElement = document.getRootElement();
            List<Element> elements = rootElement.getChildren("include", rootElement.getNamespace());

            elements.forEach(
                element -> XmlJdom2Utils.getAttribute(element, "schemaLocation").ifPresent(
                    attribute -> {
                        String dataTypeName = this.getObjectNameFromSchemaLocation(attribute.getValue());
                        ESRObject linkedDataType = fullNameToDataTypeMap.get(dataTypeName);
                        if (linkedDataType == null) {
                            attribute.setValue(String.format("%s.xsd", "BROKEN_DATA_TYPE"));
                        } else {
                            attribute.setValue(String.format("%s.xsd", linkedDataType.getName()));
                        }
                    }
                )
            );
            return XmlJdom2Utils.xmlDocumentToByteArray(document);
        } catch (JDOMException | IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot update include elements in schema for data type with name %s: %s",
                    dataType.getName(), ex.getMessage()
                )
            );
        }
    }

    /**
     * Indexes the source payload's namespace properties by name. Each message-type payload is read
     * as a string. When that string equals a property name, the property is renamed to the
     * namespace of the message type's first linked object, which must be in dependentSchemas.
     * Every message-type entry is then removed.
     */
    private void processMessageTypesNameSpacesAndDeleteMessageTypeSchemas(Document sourcePiMessageMappingPayload) {
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(
            new ArrayList<>(this.dependentSchemas.keySet()),
            ESRObject::getObjectId
        );
        Map<String, Element> nameValueToPropertyElementMap = Utils.buildIdToObjectMap(
            XmlJdom2Utils.getElementsByXPath(sourcePiMessageMappingPayload, NAMESPACES_PROPERTIES_XPATH),
            element -> XmlJdom2Utils.getAttribute(element, "name")
                .orElse(new Attribute("name", ""))
                .getValue()
        );

        // Message types are copied out first, so entries are not removed from dependentSchemas
        // while it is being iterated.
        Map<ESRObject, byte[]> messageTypes = new HashMap<>();
        this.dependentSchemas.forEach(
            (esrObject, payload) -> {
                if (esrObject.getObjectType() == TrackedObjectType.MESSAGE_TYPE) {
                    messageTypes.put(esrObject, payload);
                }
            }
        );

        messageTypes.forEach(
            (messageType, payload) -> {
                String nameSpace = new String(payload, StandardCharsets.UTF_8);
                if (nameValueToPropertyElementMap.containsKey(nameSpace)) {
                    nameValueToPropertyElementMap.get(nameSpace).setAttribute(
                        "name",
                        objectIdToObject.get(
                            messageType.getLinkedObjects().get(0).getObjectId()
                        ).getNamespace()
                    );
                }
                this.dependentSchemas.remove(messageType);
            }
        );
    }

    /**
     * Always throws. Callers can therefore continue as if the lookup succeeded, because the line
     * after the call runs only when it did. The message names the object type, name, id and this
     * mapping.
     */
    private void throwMissingLinkException(String missingObjectTypeTitle, String missingObjectName, String missingObjectId) {
        throw new MissingLinkException(
            String.format(
                "Linked %s object (name = '%s', id = '%s') used in the message mapping '%s' is not found in the Zentro tool or not linked with the message mapping. " +
                    "Try to do the following steps: %n" +
                    " 1. First of all, process forcible synchronization to restore linking in the tool, it will help to resolve the issue if it's related to inconsistency in tracked objects. " +
                    "Then try to execute '\u0421heck' operation again. %n" +
                    " 2. If the forcible synchronization didn't help, open the Message Mapping in SAP PI/PO ESR and check if it's valid and linked %s object exists.",
                missingObjectTypeTitle,
                missingObjectName,
                missingObjectId,
                this.name,
                missingObjectTypeTitle
            )
        );
    }

    /**
     * Joins the first two key children with "|", or returns a placeholder when the key has no
     * children.
     */
    private String getNameFromKey(Element lnkKeyElement) {
        if (CollectionUtils.isEmpty(lnkKeyElement.getChildren())) {
            return "<name is not determined>";
        }
        return String.format("%s|%s", lnkKeyElement.getChildren().get(0).getText(), lnkKeyElement.getChildren().get(1).getText());
    }

    /**
     * Same as getNameFromKey but joins three children, matching the name, namespace and message
     * held by external message keys.
     */
    private String getExternalMessageNameFromKey(Element lnkKeyElement) {
        if (CollectionUtils.isEmpty(lnkKeyElement.getChildren())) {
            return "<name is not determined>";
        }
        return String.format("%s|%s|%s", lnkKeyElement.getChildren().get(0).getText(), lnkKeyElement.getChildren().get(1).getText(), lnkKeyElement.getChildren().get(2).getText());
    }

    /**
     * For example, type "xsd", SWC "S1" and namespace "urn:a" give "src/main/resources/xsd/"
     * followed by both names as formatted by FileNameFormatter.
     */
    private String buildFullPath(String swcName, String namespace, String type) {
        return String.format("src/main/resources/%s/%s/%s", type, FileNameFormatter.formatStringForFileName(swcName), FileNameFormatter.formatStringForFileName(namespace));
    }

    private String buildMessageMappingNameWithExtension(String mappingName) {
        return String.format("%s.mmap", mappingName);
    }

    /**
     * "MM_Order" becomes "MM_Order_udf", the script key used both for extraction and for registry
     * reuse of local functions.
     */
    private String buildLocalFunctionsScriptName(String mappingName) {
        return mappingName + "_udf";
    }
}
