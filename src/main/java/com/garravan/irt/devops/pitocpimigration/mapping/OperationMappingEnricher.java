/*
 * Turns one operation mapping's XML document and its tracked child objects into the mapping
 * programs and optional pipeline components of the target entity, writing every problem to the
 * migration log instead of throwing. enrich runs three steps in a fixed order: build the mapping
 * programs, add the split components for a 1:n multiplicity, then warn about multiple targets. The
 * last step reads the short names of the programs built by the first, so the order matters. All
 * lookups from XML link keys to tracked objects go through one map of child objects keyed by
 * external id, built once in the constructor.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.commons.Utils;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.mapping.AbapProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingAdditionalComponents;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.FilterXPathType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.SplitterExpressionType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;

import static com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils.buildDesignObjectId;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.StringUtils.split;

@Slf4j
public class OperationMappingEnricher {

    /**
     * Envelope wrapped around the message body, with a single Message1 element inside Messages.
     * The filter's XPath later selects the children of the Message elements under this same root.
     */
    public static final String CONTENT_MODIFIER_BODY = "<ns0:Messages xmlns:ns0=\"http://sap.com/xi/XI/SplitAndMerge\">\n" +
        "    <ns0:Message1>${body}</ns0:Message1>\n" +
        "</ns0:Messages>";

    private final OperationMappingEntity operationMappingEntity;
    private final MigrationLogData migrationLogData;
    private final TrackedObject operationMappingTrackedObject;
    /**
     * Child tracked objects keyed by external id. Both mapping program links and the
     * REQUEST_IN_MES link are resolved by their oid attribute through this map.
     */
    private final Map<String, TrackedObject> externalObjectIdToObjectMap;
    /**
     * Only changes whether a splitter is created; every other step behaves the same in either
     * mode.
     */
    private final boolean b2bMode;

    public OperationMappingEnricher(OperationMappingEntity operationMappingEntity, MigrationLogData migrationLogData, TrackedObject operationMappingTrackedObject, boolean b2bMode) {
        this.operationMappingEntity = operationMappingEntity;
        this.migrationLogData = migrationLogData;
        this.operationMappingTrackedObject = operationMappingTrackedObject;
        this.externalObjectIdToObjectMap = Utils.buildIdToObjectMap(operationMappingTrackedObject.getChildObjects(), TrackedObject::getExternalId);
        this.b2bMode = b2bMode;
    }

    /**
     * Failures from initAdditionalComponents or checkOperationMappingTargets land here and are
     * logged as an operation mapping error. initMappingPrograms catches its own failures, so a
     * broken program list does not stop the later steps.
     */
    public void enrich() {
        try {
            initMappingPrograms();
            initAdditionalComponents();
            checkOperationMappingTargets();
        } catch (Exception ex) {
            log.error("Can't enrich operation mapping ", ex);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                ExceptionUtils.getMessage(ex),
                operationMappingTrackedObject.getName()
            );
        }
    }

    /**
     * Appends programs in three passes, request then response then fault, each ordered by kpos.
     * The entity's list therefore ends up grouped by type in that order. Null results from
     * createMappingProgram are dropped by addIgnoreNull.
     */
    void initMappingPrograms() {
        try {
            List<OperationMappingLinkKey> sortedRequestMappingPrograms = new ArrayList<>();
            List<OperationMappingLinkKey> sortedResponseMappingPrograms = new ArrayList<>();
            List<OperationMappingLinkKey> sortedFaultMappingPrograms = new ArrayList<>();
            sortMappingPrograms(operationMappingTrackedObject, sortedRequestMappingPrograms, sortedResponseMappingPrograms, sortedFaultMappingPrograms);
            sortedRequestMappingPrograms.forEach(operationMappingLinkKey ->
                CollectionUtils.addIgnoreNull(
                    operationMappingEntity.getMappingPrograms(),
                    createMappingProgram(externalObjectIdToObjectMap, operationMappingLinkKey, MappingProgram.Type.REQUEST)
                )
            );
            sortedResponseMappingPrograms.forEach(operationMappingLinkKey ->
                CollectionUtils.addIgnoreNull(
                    operationMappingEntity.getMappingPrograms(),
                    createMappingProgram(externalObjectIdToObjectMap, operationMappingLinkKey, MappingProgram.Type.RESPONSE)
                )
            );
            sortedFaultMappingPrograms.forEach(operationMappingLinkKey ->
                CollectionUtils.addIgnoreNull(
                    operationMappingEntity.getMappingPrograms(),
                    createMappingProgram(externalObjectIdToObjectMap, operationMappingLinkKey, MappingProgram.Type.FAULT)
                )
            );
        } catch (Exception ex) {
            log.error("Can't init mapping programs: ", ex);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.MAPPING_PROGRAMS_SORTING,
                ExceptionUtils.getMessage(ex),
                operationMappingTrackedObject.getName()
            );
        }
    }

    /**
     * Only runs when the Multiplicity text is exactly "1:n"; any other value, or no Multiplicity
     * element, leaves the additional components unset.
     */
    void initAdditionalComponents() {
        Optional<Element> multiplicityOptional = XmlJdom2Utils.getSingleElementByXPath(
            operationMappingEntity.getOperationMappingDocument(),
            "//*[local-name()='content']/*[local-name()='Mapping']/*[local-name()='Multiplicity']"
        );
        if (multiplicityOptional.isPresent() && "1:n".equals(multiplicityOptional.get().getText())) {
            // Throws if there is no REQUEST_IN_MES key; enrich catches it and logs it as an error.
            Element requestInMesKeyElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
                operationMappingEntity.getOperationMappingDocument(),
                "//*[local-name()='lnkRole' and @role='REQUEST_IN_MES']/*[local-name()='lnk']/*[local-name()='key']");
            String oid = XmlJdom2Utils.getAttributeValueOrThrowExceptionIfNotFound(requestInMesKeyElement, "oid");
            TrackedObject childTrackedObject = externalObjectIdToObjectMap.get(oid);
            String targetMessageName;
            // IDoc targets use the stored IDoc root element value; every other type uses the part
            // of the object name before the first "|", so "Order|urn:a" gives "Order".
            if (childTrackedObject.getObjectType() == TrackedObjectType.IDOC) {
                targetMessageName = childTrackedObject.getDeserializedAdditionalData().getIdocRootElementValue();
            } else {
                targetMessageName = split(childTrackedObject.getName(), "|")[0];
            }
            String xmlNamespace = childTrackedObject.getDeserializedAdditionalData().getXmlNamespace();
            // A null namespace only produces a warning and processing continues. createSplitter
            // then builds an XPath without a namespace, and it does the same for an empty
            // namespace, which is not logged.
            if (xmlNamespace == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.OPERATION_MAPPING_HANDLING,
                    String.format("xmlNamespace is null for %s (%s). So XPath without ns will be used", targetMessageName, childTrackedObject.getObjectType()),
                    operationMappingTrackedObject.getName()
                );
            }
            operationMappingEntity.setAdditionalComponents(OperationMappingAdditionalComponents.builder()
                .xmlModifier(createXmlModifier())
                .contentModifier(createContentModifier())
                .splitter(createSplitter(targetMessageName, xmlNamespace))
                .filter(createFilter())
                .build()
            );
        }
    }

    /**
     * Counts REQUEST_IN_MES link roles. More than one means several targets, which only produces
     * advice listing the short names of the programs built earlier.
     */
    private void checkOperationMappingTargets() {
        Document operationMappingDocument = operationMappingEntity.getOperationMappingDocument();
        List<Element> linkElements = XmlJdom2Utils.getElementsByXPath(
            operationMappingDocument,
            "//*[local-name()='lnkRole' and @role='REQUEST_IN_MES']"
        );
        if (linkElements.size() > 1) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ADVICE,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                String.format(
                    "Operation mapping with several targets is not fully supported. Edit branch related to the following objects manually: %s",
                    join(Utils.getValuesList(operationMappingEntity.getMappingPrograms(), MappingProgram::getShortName), ", ")
                ),
                operationMappingTrackedObject.getName()
            );
        }
    }

    /**
     * Resolves a link key to a program entity through the child object map by oid. An unresolved
     * key becomes an ABAP placeholder when its type is MAP_EXT_PROG. Otherwise the method logs a
     * warning and returns null, so the key is skipped.
     */
    private MappingProgram createMappingProgram(Map<String, TrackedObject> externalObjectIdToObjectMap,
                                                OperationMappingLinkKey operationMappingLinkKey,
                                                MappingProgram.Type mappingProgramType) {
        TrackedObject mappingProgramTrackedObject = externalObjectIdToObjectMap.get(operationMappingLinkKey.getOid());
        if (mappingProgramTrackedObject == null) {
            if ("MAP_EXT_PROG".equals(operationMappingLinkKey.getTypeId())) {
                return handleAbapMapping(mappingProgramType);
            }
            handleUnexpectedLink(operationMappingLinkKey);
            return null;
        }
        // Fault programs are still created and returned. Only a manual-action message is added for
        // the missing IFlow step.
        if (MappingProgram.Type.FAULT.equals(mappingProgramType)) {
            handleFaultMappingProgram(mappingProgramTrackedObject);
        }
        switch (mappingProgramTrackedObject.getObjectType()) {
            case MESSAGE_MAPPING:
                // Message mappings keep their kpos; archive programs carry only the name and type.
                return new MessageMappingEntity(
                    buildDesignObjectId(mappingProgramTrackedObject),
                    mappingProgramType,
                    operationMappingLinkKey.getKpos()
                );
            case ARCHIVE_PROGRAM:
                return new ArchiveProgramEntity(mappingProgramTrackedObject.getName(), mappingProgramType);
            default:
                // Any other object type throws. initMappingPrograms catches it, so all remaining
                // keys, including later types, are not processed.
                throw new ApplicationException(
                    format("Object type %s is not expected for mapping program creation", mappingProgramTrackedObject.getObjectType())
                );
        }
    }

    /**
     * Logs a manual-action message and returns a placeholder named "ABAP Mapping" with the given
     * program type.
     */
    private AbapProgramEntity handleAbapMapping(MappingProgram.Type response) {
        MigrationLogger.addMessage(
            migrationLogData,
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.OPERATION_MAPPING_HANDLING,
            "ABAP objects are not supported during migration, please consider adding them manually.",
            operationMappingTrackedObject.getName()
        );
        return new AbapProgramEntity("ABAP Mapping", response);
    }

    private void handleUnexpectedLink(OperationMappingLinkKey operationMappingLinkKey) {
        MigrationLogger.addMessage(
            migrationLogData,
            MigrationLogType.WARNING,
            MigrationLogStage.OPERATION_MAPPING_HANDLING,
            format("Mapping program with oid '%s' of type '%s' is not found",
                operationMappingLinkKey.getOid(),
                operationMappingLinkKey.getTypeId()
            ),
            operationMappingTrackedObject.getName()
        );
    }

    private void handleFaultMappingProgram(TrackedObject mappingProgramTrackedObject) {
        MigrationLogger.addMessage(
            migrationLogData,
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.OPERATION_MAPPING_HANDLING,
            format(
                "Fault mapping program '%s' is migrated and added to the IFlow resources but the corresponding IFlow step should be added manually",
                mappingProgramTrackedObject.getName()
            ),
            operationMappingTrackedObject.getName()
        );
    }

    /**
     * Fills the three caller-supplied lists from the REQUEST_TRAFO, RESPONSE_TRAFO and FAULT_TRAFO
     * link roles under generic/lnks. Each role's keys are placed in kpos order.
     */
    private void sortMappingPrograms(
        TrackedObject operationMappingTrackedObject,
        List<OperationMappingLinkKey> sortedRequestMappingPrograms,
        List<OperationMappingLinkKey> sortedResponseMappingPrograms,
        List<OperationMappingLinkKey> sortedFaultMappingPrograms
    ) {
        String pathToRequestMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='REQUEST_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> requestKeyElements = XmlJdom2Utils.getElementsByXPath(operationMappingEntity.getOperationMappingDocument(), pathToRequestMappings);
        String pathToResponseMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='RESPONSE_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> responseKeyElements = XmlJdom2Utils.getElementsByXPath(operationMappingEntity.getOperationMappingDocument(), pathToResponseMappings);
        String pathToFaultMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='FAULT_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> faultKeyElements = XmlJdom2Utils.getElementsByXPath(operationMappingEntity.getOperationMappingDocument(), pathToFaultMappings);
        sortedRequestMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), requestKeyElements));
        sortedResponseMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), responseKeyElements));
        sortedFaultMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), faultKeyElements));
    }

    /**
     * Places each key at the array index given by its kpos, so the result has one slot per key
     * element. For example, keys with kpos 2, 0 and 1 come out in the order 0, 1, 2. kpos must lie
     * between 0 and the key count minus one, or the assignment throws. A repeated kpos overwrites
     * the earlier key in that slot.
     */
    private List<OperationMappingLinkKey> sortKeyElements(String operationMappingName, List<Element> keyElements) {
        OperationMappingLinkKey[] sortedMappingProgramKeys = new OperationMappingLinkKey[keyElements.size()];
        keyElements.forEach(keyElement -> {
            // A missing oid or typeID attribute throws IllegalStateException naming the operation
            // mapping; initMappingPrograms catches and logs it.
            String id = XmlJdom2Utils.getAttribute(keyElement, "oid").orElseThrow(
                    () -> new IllegalStateException(
                            format(
                                    "Cannot sort mapping programs for operation mapping %s, because key element doesn't contain oid attribute",
                                    operationMappingName
                            )
                    )
            ).getValue();
            String typeId = XmlJdom2Utils.getAttribute(keyElement, "typeID").orElseThrow(
                    () -> new IllegalStateException(
                            format(
                                    "Cannot sort mapping programs for operation mapping %s, because key element doesn't contain typeID attribute",
                                    operationMappingName
                            )
                    )
            ).getValue();
            // kpos is read from the lnkRole element two levels above the key (key, then lnk, then
            // lnkRole), not from the key itself.
            Element lnkRoleElement = keyElement.getParentElement().getParentElement();
            int pos = Integer.parseInt(XmlJdom2Utils.getAttribute(lnkRoleElement, "kpos").orElseThrow(
                    () -> new IllegalStateException(
                            format(
                                    "Cannot sort mapping programs for operation mapping %s, because lnkRole element doesn't contain kpos attribute",
                                    operationMappingName
                            )
                    )
            ).getValue());
            sortedMappingProgramKeys[pos] = new OperationMappingLinkKey(id, typeId, pos);
        });
        return Arrays.asList(sortedMappingProgramKeys);
    }

    /**
     * Fixed settings, built fresh on each call; nothing here depends on the operation mapping.
     */
    private XmlModifier createXmlModifier() {
        return XmlModifier.builder()
            .removeExternalDTDs(0)
            .removeXmlDeclaration(1)
            .build();
    }

    /**
     * Wraps the body in CONTENT_MODIFIER_BODY as an expression, with empty property and header
     * tables.
     */
    private ContentModifier createContentModifier() {
        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("")
            .headerTable("")
            .wrapContent(CONTENT_MODIFIER_BODY)
            .build();
    }

    /**
     * Returning null leaves the splitter unset in the built components. Example: name "Order" and
     * namespace "urn:a" give //splitterNs:Order xmlns:splitterNs="urn:a", while no namespace gives
     * //Order.
     */
    private Splitter createSplitter(String targetMessageName, String xmlNamespace) {
        // no splitter in b2b mode
        if (b2bMode) {
            return null;
        }

        String xpath;
        if (StringUtils.isNotEmpty(xmlNamespace)) {
            xpath = format("//splitterNs:%s xmlns:splitterNs=\"%s\"", targetMessageName, xmlNamespace);
        } else {
            xpath = format("//%s", targetMessageName);
        }

        return Splitter.builder()
            .expressionType(SplitterExpressionType.XPATH)
            .splitExprValue(xpath)
            .build();
    }

    /**
     * Node filter whose XPath selects each child of an element whose name starts with "Message"
     * under the Messages root. That is the same shape the content modifier's wrap produces.
     */
    private Filter createFilter() {
        return Filter.builder()
            .xpathType(FilterXPathType.NODE)
            .wrapContent("/*[local-name()='Messages']/*[starts-with(local-name(), 'Message')]/*")
            .build();
    }

    @AllArgsConstructor
    @Getter
    @ToString
    private static class OperationMappingLinkKey {

        private String oid;

        private String typeId;

        private int kpos;

    }

}
