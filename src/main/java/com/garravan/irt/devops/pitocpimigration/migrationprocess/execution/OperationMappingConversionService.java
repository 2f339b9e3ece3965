/*
 * Turns PI operation mappings into CPI artifacts. convertOperationMappings resolves each mapping
 * that an integrated configuration's receiver rules name to its latest tracked object.
 * convertOperationMapping loads that object with its linked objects and builds the mapping entity.
 * convertMessageMapping passes each used message mapping, with its linked function libraries,
 * message types, IDocs, RFC messages and external definitions, to a MessageMappingConverter.
 * Results go into the caller's iflowResources map, keyed by bundle path, which every call of one
 * migration shares and changes, as it does the registry that sharedArtifactRegistry builds
 * beforehand.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.DataTypeSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.SchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.springframework.stereotype.Service;

/**
 * Operation mappings (those an integrated configuration's receiver interface rules name, or one
 * by its id), read from the PI agent's tracked repository objects: an operation mapping with its message mappings as
 * linked objects, a message mapping with its function libraries, message types, IDocs, RFC messages
 * and external definitions, a message type with its data type. Each message mapping is converted into a CPI message mapping; it and the
 * schemas and scripts it needs go into the iFlow's resources under their path in the bundle, or the
 * payload of the CPI agent's shared artifact where the migration's registry reuses one.
 */
@Service
@RequiredArgsConstructor
public class OperationMappingConversionService {

    /**
     * Every resource path in the bundle starts with this prefix; mappings, scripts, schemas and
     * WSDLs all go under it.
     */
    private static final String RESOURCES = "src/main/resources/";
    /**
     * WSDL 1.1 namespace with the prefix wsdl, used for every element that wsdl builds.
     */
    private static final Namespace WSDL = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The registry of one migration: the CPI resources of its request (the user's choice per
     * resource) by their key, matched with the shared artifacts of the CPI agent.
     */
    public SharedArtifactRegistry sharedArtifactRegistry(List<CpiResource> cpiResources, String piAgentId, String cpiAgentId, String organizationId,
                                                         boolean batchMode, MigrationLogData migrationLogData) {
        // Keyed by CpiResource.Key; a null list gives an empty map, and when keys repeat, the last
        // resource in list order wins.
        Map<CpiResource.Key, CpiResource> cpiResourcesFromRequest = new HashMap<>();
        ListUtils.emptyIfNull(cpiResources).forEach(cpiResource -> cpiResourcesFromRequest.put(cpiResource.getKey(), cpiResource));
        return new SharedArtifactRegistry(trackedObjectDao, blobStoreEntryDao, cpiResourcesFromRequest, piAgentId, cpiAgentId, organizationId, batchMode,
            migrationLogData);
    }

    public Map<DesignObjectID, OperationMappingEntity> convertOperationMappings(TrackedObject piIntegrationObject, IntegratedConfiguration750 integratedConfiguration,
                                                                              Map<String, byte[]> iflowResources, MigrationLogData migrationLogData,
                                                                              SharedArtifactRegistry sharedArtifactRegistry, boolean batchMode)
        throws JDOMException, IOException {
        // Holds one entity per distinct mapping id and also tells the loop which mappings it has
        // already converted.
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
        for (ReceiverInterfaces receiverInterfaces : integratedConfiguration.getReceiverInterfaces()) {
            for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterfaces.getReceiverInterfaceRule()) {
                DesignObjectID mapping = rule.getMapping();
                // Rules without a mapping are skipped, and so are mappings that an earlier rule
                // already converted, so each mapping's resources are written once per
                // configuration.
                if (mapping == null || operationMappingEntityMap.containsKey(mapping)) {
                    continue;
                }
                // Searches by the combined name "name|namespace" on the integration object's agent
                // and organization, leaving out deleted objects and keeping only the last version.
                List<TrackedObject> found = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(piIntegrationObject.getOrganizationId())
                    .agentId(piIntegrationObject.getAgentId()).objectTypes(List.of(TrackedObjectType.OPERATION_MAPPING))
                    .objectNames(List.of(mapping.getName() + "|" + mapping.getNamespace())).isDeleted(false).isLastObjects(true).build(), batchMode);
                // A mapping that isn't tracked is left out of the result without failing the
                // conversion.
                if (found.isEmpty()) {
                    continue;
                }
                // When several objects match, the first one the DAO returns is used.
                operationMappingEntityMap.put(mapping, convertOperationMapping(found.get(0).getId(), piIntegrationObject.getOrganizationId(), iflowResources,
                    migrationLogData, sharedArtifactRegistry, batchMode));
            }
        }
        return operationMappingEntityMap;
    }

    /**
     * The operation mapping tracked under the id, with its mapping programs in run order (synchronous
     * when it maps responses too); its message mappings are converted into the resources.
     */
    public OperationMappingEntity convertOperationMapping(String operationMappingId, String organizationId, Map<String, byte[]> iflowResources,
                                                          MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry, boolean batchMode)
        throws JDOMException, IOException {
        // Linked objects are loaded because the message mappings converted below are this object's
        // children.
        TrackedObject operationMapping = trackedObjectSearchService.getObjectByIdWithLinkedObjects(operationMappingId, organizationId,
            TrackedObjectInitializationParameters.createDefault(), batchMode);
        // The name is the part before "|". The type starts as ASYNC, and the enricher then fills
        // the mapping programs from the payload document.
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity(StringUtils.substringBefore(operationMapping.getName(), "|"),
            OperationMappingEntity.OperationMappingType.ASYNC, XmlJdom2Utils.getDocument(payload(operationMapping)));
        new OperationMappingEnricher(operationMappingEntity, migrationLogData, operationMapping, false).enrich();
        // Any program of type RESPONSE switches the type to SYNC; without one it stays ASYNC.
        if (operationMappingEntity.getMappingPrograms().stream().anyMatch(program -> program.getType() == MappingProgram.Type.RESPONSE)) {
            operationMappingEntity.setOperationMappingType(OperationMappingEntity.OperationMappingType.SYNC);
        }
        for (TrackedObject messageMapping : operationMapping.getChildObjects()) {
            // A child counts as used only if some MessageMappingEntity program's message mapping
            // id, reduced by TrackedObject.extractName, equals the child's name; unused children
            // and children of other types are skipped.
            boolean used = operationMappingEntity.getMappingPrograms().stream().anyMatch(program -> program instanceof MessageMappingEntity
                && messageMapping.getName().equals(TrackedObject.extractName(((MessageMappingEntity) program).getMessageMappingId())));
            if (used && messageMapping.getObjectType() == TrackedObjectType.MESSAGE_MAPPING) {
                convertMessageMapping(messageMapping, iflowResources, migrationLogData, sharedArtifactRegistry);
            }
        }
        return operationMappingEntity;
    }

    /**
     * The message mapping's repository object is its descriptor; the mapping tool document it
     * converts is the element in its XiTrafo MetaData. Its linked objects are what it converts
     * with: function libraries, message types, IDocs, RFC messages and external definitions. A
     * conversion that fails is in the log.
     */
    private void convertMessageMapping(TrackedObject messageMapping, Map<String, byte[]> iflowResources, MigrationLogData migrationLogData,
                                       SharedArtifactRegistry sharedArtifactRegistry) throws JDOMException, IOException {
        // payload throws ConversionException when the descriptor has no payload entry; this
        // happens outside the try below, so that exception propagates to the caller.
        byte[] descriptor = payload(messageMapping);
        Document descriptorDocument = XmlJdom2Utils.getDocument(descriptor);
        // The XPath matches elements by local name, so it works whatever namespace prefixes the
        // descriptor uses.
        Element mappingTool = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(descriptorDocument,
            "//*[local-name()='XiTrafo']/*[local-name()='MetaData']/*");
        // The converter gets the whole descriptor, the mapping tool element serialized on its own,
        // and the registry.
        MessageMappingConverter converter = new MessageMappingConverter(descriptor, XmlJdom2Utils.xmlElementToByteArray(mappingTool), messageMapping.getName(), sharedArtifactRegistry)
            .withMigrationLogData(migrationLogData);
        // Linked objects of other types are ignored. Each payload call here throws when that
        // object was never synchronized, which aborts this mapping before convert runs.
        for (TrackedObject linkedObject : messageMapping.getChildObjects()) {
            if (linkedObject.getObjectType() == TrackedObjectType.FUNCTION_LIBRARY) {
                converter.withPiFunctionLibrary(new PiFunctionLibrary(PiFunctionLibrary.Mode.GARRAVAN_GROOVY_SCRIPT, esrObject(linkedObject), payload(linkedObject)));
            } else if (linkedObject.getObjectType() == TrackedObjectType.MESSAGE_TYPE) {
                // Each message type goes in with its bare name, its own payload and a WSDL that
                // wsdl builds from its data type.
                converter.withWsdlPayload(new MessageTypeWithWsdl(StringUtils.substringBefore(linkedObject.getName(), "|"), payload(linkedObject), wsdl(linkedObject)));
            } else if (linkedObject.getObjectType() == TrackedObjectType.IDOC) {
                converter.withIDoc(payload(linkedObject));
            } else if (linkedObject.getObjectType() == TrackedObjectType.RFC_MESSAGE) {
                converter.withRfcMessage(linkedObject.getExternalId(), payload(linkedObject));
            } else if (linkedObject.getObjectType() == TrackedObjectType.EXTERNAL_DEFINITION) {
                converter.withExternalDefinition(externalDefinition(linkedObject, descriptorDocument));
            }
        }
        try {
            // Only ConversionException is caught, and then this mapping adds nothing to the
            // resources while the caller carries on with the next one.
            MessageMappingConversionResult result = converter.convert();
            // Mappings go under mapping/, scripts under script/, and schemas and WSDLs go directly
            // under the names the result gives; put overwrites an earlier entry with the same
            // path, such as a schema that two mappings share.
            iflowResources.put(RESOURCES + "mapping/" + result.getMessageMappingNameWithExtension(), result.getMessageMappingPayload());
            result.getDependentSchemas().forEach((name, schema) -> iflowResources.put(RESOURCES + name, schema));
            result.getWsdlPayloads().forEach((name, wsdl) -> iflowResources.put(RESOURCES + name, wsdl));
            result.getUserDefinedFunctionsGroovyScripts().forEach((name, script) -> iflowResources.put(RESOURCES + "script/" + name, script));
        } catch (ConversionException ex) {
            // the converter has logged why
        }
    }

    /**
     * The WSDL of a message type: its data type's schema with the message's root element, and the
     * message with that element as its part.
     */
    private byte[] wsdl(TrackedObject messageType) throws IOException, JDOMException {
        // For a message type named "Order|urn:a" the message name is Order, and the namespace is
        // the additional data's XML namespace, or urn:a when that is empty.
        String messageTypeName = StringUtils.substringBefore(messageType.getName(), "|");
        String namespace = StringUtils.defaultIfEmpty(messageType.getDeserializedAdditionalData().getXmlNamespace(), StringUtils.substringAfter(messageType.getName(), "|"));
        // The prefix p1 is bound to the target namespace, so every "p1:" reference below resolves
        // there.
        Element definitions = new Element("definitions", WSDL).setAttribute("targetNamespace", namespace);
        definitions.addNamespaceDeclaration(Namespace.getNamespace("p1", namespace));
        Element types = new Element("types", WSDL);
        definitions.addContent(types);
        for (TrackedObject dataType : messageType.getChildObjects()) {
            if (dataType.getObjectType() == TrackedObjectType.DATA_TYPE) {
                // Each linked data type contributes its extracted schema's root element, detached
                // so it can move under types; an element named after the message type, typed p1
                // plus the data type's bare name, is appended to that schema.
                Element schema = XmlJdom2Utils.getDocument(new DataTypeSchemaExtractor().extract(payload(dataType)).getSchemaPayload()).detachRootElement();
                schema.addContent(new Element("element", schema.getNamespace()).setAttribute("name", messageTypeName)
                    .setAttribute("type", "p1:" + StringUtils.substringBefore(dataType.getName(), "|")));
                types.addContent(schema);
            }
        }
        // The message has one part that refers to the element p1:MessageName; with no data type
        // child, types stays empty while the part still names that element.
        definitions.addContent(new Element("message", WSDL).setAttribute("name", messageTypeName)
            .addContent(new Element("part", WSDL).setAttribute("name", messageTypeName).setAttribute("element", "p1:" + messageTypeName)));
        return XmlJdom2Utils.xmlDocumentToByteArray(new Document(definitions));
    }

    /**
     * An external definition as tracked: a WSDL when its document is a WSDL's definitions, else an
     * XSD; its external messages are those the mapping's ifmextmes links name under it (their key
     * elems: definition name, namespace, message).
     */
    private ExternalDefinitionEntity externalDefinition(TrackedObject externalDefinition, Document messageMappingDescriptor) throws JDOMException, IOException {
        ExternalDefinitionEntity externalDefinitionEntity = new ExternalDefinitionEntity();
        externalDefinitionEntity.setXiObjectPayload(payload(externalDefinition));
        ExternalDefinitionEntity.ExternalDefinitionMetadata metadata = externalDefinitionEntity.getExternalDefinitionMetadata();
        metadata.setName(externalDefinition.getName());
        metadata.setSwcName(externalDefinition.getSwcName());
        // The category is WSDL when the payload has a definitions element under
        // content/extdef/xml, matched by local name, and XSD for any other payload.
        metadata.setCategory(XmlJdom2Utils.getSingleElementByXPath(XmlJdom2Utils.getDocument(externalDefinitionEntity.getXiObjectPayload()),
            "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='definitions']").isPresent()
            ? ExternalDefinitionCategory.WSDL : ExternalDefinitionCategory.XSD);
        // Reads the mapping descriptor's ifmextmes links to external definitions, keeps those
        // whose full name equals this definition's tracked name, and adds their object ids as its
        // external messages.
        SchemaExtractor.readLinkedObjects(messageMappingDescriptor, "ifmextmes", TrackedObjectType.EXTERNAL_DEFINITION).stream()
            .filter(externalMessage -> externalMessage.getFullName().equals(externalDefinition.getName()))
            .forEach(externalMessage -> metadata.getExternalMessageIds().add(externalMessage.getObjectId()));
        return externalDefinitionEntity;
    }

    /**
     * Splits the tracked "name|namespace" into name and namespace; with no "|" the whole string is
     * the name and the namespace is empty.
     */
    private static ESRObject esrObject(TrackedObject trackedObject) {
        ESRObject esrObject = new ESRObject();
        esrObject.setObjectId(trackedObject.getExternalId());
        esrObject.setObjectType(trackedObject.getObjectType());
        esrObject.setName(StringUtils.substringBefore(trackedObject.getName(), "|"));
        esrObject.setNamespace(StringUtils.substringAfter(trackedObject.getName(), "|"));
        esrObject.setSwcId(trackedObject.getSwcId());
        esrObject.setSwcName(trackedObject.getSwcName());
        return esrObject;
    }

    /**
     * Throws ConversionException when there is no payload entry; otherwise returns the
     * decompressed bytes.
     */
    private static byte[] payload(TrackedObject trackedObject) {
        if (trackedObject.getPayloadEntry() == null) {
            throw new ConversionException(String.format("%s %s has no payload; synchronize it first", trackedObject.getObjectType().getTitle(), trackedObject.getName()));
        }
        return trackedObject.getPayloadEntry().getDecompressedPayload();
    }
}
