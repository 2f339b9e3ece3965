/*
 * Holds the input for converting one integrated configuration: the configuration itself, lookup
 * maps for channels, XSLTs and operation entities, and optional branch context such as the
 * receiver, the receiver rules, the parent vertex and a flow label. Callers create it with a
 * constructor and then set the context through the fluent with* methods, each of which changes
 * this instance and returns it. The copy constructor gives a handler a new instance whose context
 * fields can change on their own, while the maps and option objects stay shared with the source.
 * Optional collections and parameter objects are created by their getters on first access, so
 * those getters never return null. calculateRoutingInfo combines the receiver, the mapping and the
 * interface into a branch identifier.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConversionInputData {

    @Getter
    private final IntegratedConfiguration750 integratedConfiguration;

    @Getter
    private final Map<CommunicationChannelID, ChannelData> channelsMap;

    @Getter
    private final Map<XsltKey, XsltData> xsltMap;

    @Getter
    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;

    @Getter
    private final Map<DesignObjectID, OperationEntity> operationEntityMap;

    // optional parameters, that might be used in some handlers
    @Getter
    private MigrationLogData migrationLogData;

    // optional parameters, that might be used in some handlers
    private MigrationOptions migrationOptions;

    /**
     * Can be set through this Lombok setter or through withIflowParameters. Either way the field
     * may still be null, and getIflowParameters covers that by creating a default.
     */
    @Setter
    private IFlowParameters iflowParameters;

    private ICOParameters icoParameters;

    private List<ModuleReplacement> moduleReplacements;

    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;

    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap;

    @Getter
    private CPIFlowComponent parentVertex;

    @Getter
    private ReceiverDeterminationRule receiverDeterminationRule;

    @Getter
    private IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule;

    @Getter
    private CommunicationComponentID receiver;

    @Getter
    private DesignObjectID receiverInterface;

    @Getter
    private String flowLabel;

    /**
     * LinkedHashSet keeps the ids for each key in insertion order.
     */
    private Map<String, LinkedHashSet<String>> swcIdsMapping;

    /**
     * Starts with empty mutable HashMaps so handlers can add entries. The other constructor keeps
     * the caller's maps instead.
     */
    @Deprecated
    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = new HashMap<>();
        this.xsltMap = new HashMap<>();
        this.operationMappingEntityMap = new HashMap<>();
        this.operationEntityMap = new HashMap<>();
    }

    /**
     * Stores the given map references as they are, so changes made through this object and changes
     * made by the caller affect the same maps.
     */
    public ConversionInputData(
        IntegratedConfiguration750 integratedConfiguration,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        Map<XsltKey, XsltData> xsltMap,
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
        Map<DesignObjectID, OperationEntity> operationEntityMap
    ) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    /**
     * The final maps and all objects are taken by reference, so the copy shares them with the
     * source. Only reassigning a field, for example through a with* method, separates the two
     * instances.
     */
    public ConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        this.parentVertex = conversionInputData.getParentVertex();
        this.receiverDeterminationRule = conversionInputData.getReceiverDeterminationRule();
        this.receiverInterfaceRule = conversionInputData.getReceiverInterfaceRule();
        this.receiver = conversionInputData.getReceiver();
        this.receiverInterface = conversionInputData.getReceiverInterface();
        this.channelsMap = conversionInputData.getChannelsMap();
        this.xsltMap = conversionInputData.getXsltMap();
        this.operationMappingEntityMap = conversionInputData.getOperationMappingEntityMap();
        this.flowLabel = conversionInputData.getFlowLabel();
        this.operationEntityMap = conversionInputData.getOperationEntityMap();
        this.migrationLogData = conversionInputData.getMigrationLogData();
        // These lazy getters store a default on the source when its field is null. Both source and
        // copy then hold the same default instance, and neither side sees null.
        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = conversionInputData.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap();
        this.messageMappingNameToB2BMessageMappingDataMap = conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap();
        this.swcIdsMapping = conversionInputData.getSwcIdsMapping();
    }

    /**
     * Like every with* method, this assigns the field on this instance and returns this. Calls can
     * be chained, but no copy is made, so use the copy constructor first if the original must stay
     * unchanged.
     */
    public ConversionInputData withParentVertex(CPIFlowComponent parentEdge) {
        this.parentVertex = parentEdge;
        return this;
    }

    public ConversionInputData withReceiverRule(ReceiverDeterminationRule receiverRule) {
        this.receiverDeterminationRule = receiverRule;
        return this;
    }

    public ConversionInputData withReceiverInterfaceRule(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        this.receiverInterfaceRule = receiverInterfaceRule;
        return this;
    }

    public ConversionInputData withReceiver(CommunicationComponentID receiver) {
        this.receiver = receiver;
        return this;
    }

    public ConversionInputData withReceiverInterface(DesignObjectID receiverInterface) {
        this.receiverInterface = receiverInterface;
        return this;
    }

    public ConversionInputData withFlowLabel(String flowLabel) {
        this.flowLabel = flowLabel;
        return this;
    }

    public ConversionInputData withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public ConversionInputData withMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        return this;
    }

    public ConversionInputData withIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
        return this;
    }

    public ConversionInputData withIcoParameters(ICOParameters icoParameters) {
        this.icoParameters = icoParameters;
        return this;
    }

    public ConversionInputData withModuleReplacements(List<ModuleReplacement> moduleReplacements) {
        this.moduleReplacements = moduleReplacements;
        return this;
    }

    public ConversionInputData withArchiveProgramNameToCpiScriptResourceMap(
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap
    ) {
        this.archiveProgramNameToCpiScriptResourceMap = archiveProgramNameToCpiScriptResourceMap;
        return this;
    }

    public ConversionInputData withMessageMappingNameToB2BMessageMappingDataMap(
        Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap) {
        this.messageMappingNameToB2BMessageMappingDataMap = messageMappingNameToB2BMessageMappingParametersMap;
        return this;
    }

    public ConversionInputData withSwcIdsMapping(Map<String, LinkedHashSet<String>> swcIdsMapping) {
        this.swcIdsMapping = swcIdsMapping;
        return this;
    }

    /**
     * Stores a default MigrationOptions on first access. This lets convert read the profile type
     * even when no options were supplied.
     */
    public MigrationOptions getMigrationOptions() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        return migrationOptions;
    }

    public IFlowParameters getIflowParameters() {
        if (iflowParameters == null) {
            iflowParameters = new IFlowParameters();
        }
        return iflowParameters;
    }

    public ICOParameters getIcoParameters() {
        if (icoParameters == null) {
            icoParameters = new ICOParameters();
        }
        return icoParameters;
    }

    /**
     * Returns the stored list itself, so a caller that adds to the result adds to this object's
     * state.
     */
    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }

    public Map<String, CpiScriptResource> getArchiveProgramNameToCpiScriptResourceMap() {
        if (archiveProgramNameToCpiScriptResourceMap == null) {
            archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        }
        return archiveProgramNameToCpiScriptResourceMap;
    }

    public Map<String, B2BMessageMappingData> getMessageMappingNameToB2BMessageMappingDataMap() {
        if (messageMappingNameToB2BMessageMappingDataMap == null) {
            messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();
        }
        return messageMappingNameToB2BMessageMappingDataMap;
    }

    /**
     * Like the getters above, this stores the new empty map, so a later call returns the same
     * instance.
     */
    public Map<String, LinkedHashSet<String>> getSwcIdsMapping() {
        if (swcIdsMapping == null) {
            swcIdsMapping = new HashMap<>();
        }
        return swcIdsMapping;
    }

    /**
     * Builds the branch id as receiver, then "|mapping", then "|interface". For example, component
     * "BC_A" with no party, mapping "OM_X" and interface "SI_Y" give "BC_A|OM_X|SI_Y". The
     * receiver name is also returned on its own.
     */
    public RoutingInfo calculateRoutingInfo() {
        String receiverName = getReceiverName();
        String operationMappingName = getOperationMappingName();
        String receiverInterfaceName = getReceiverInterfaceName();
        StringBuilder routingBranchIdBuilder = new StringBuilder(receiverName);
        // Traced cases: with no mapping or interface the id is just the receiver name, "BC_A".
        // With only a mapping it is "BC_A|OM_X". With only an interface the empty mapping name
        // still gets its separator, giving "BC_A||SI_Y".
        if (StringUtils.isNotEmpty(operationMappingName) || StringUtils.isNotEmpty(receiverInterfaceName)) {
            routingBranchIdBuilder.append("|");
            routingBranchIdBuilder.append(operationMappingName);
            if (StringUtils.isNotEmpty(receiverInterfaceName)) {
                routingBranchIdBuilder.append("|");
                routingBranchIdBuilder.append(receiverInterfaceName);
            }
        }
        return new RoutingInfo(
            routingBranchIdBuilder.toString(),
            receiverName
        );
    }

    /**
     * Returns null when there is no interface rule or when the rule has no mapping.
     */
    public DesignObjectID getOperationMapping() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping();
        } else {
            return null;
        }
    }

    /**
     * With no receiver set the name is empty, so the branch id starts with the separator or is
     * empty. An empty party ID makes the component ID alone the name. Otherwise the receiver
     * object's toString is used.
     */
    private String getReceiverName() {
        if (receiver == null) {
            return "";
        } else if (StringUtils.isEmpty(receiver.getPartyID())) {
            return receiver.getComponentID();
        } else {
            return receiver.toString();
        }
    }

    /**
     * Falls back to an empty string, so calculateRoutingInfo only has to check emptiness.
     */
    private String getOperationMappingName() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping().getName();
        } else {
            return "";
        }
    }

    /**
     * Only the first interface of the rule names the branch, and any further interfaces are
     * ignored here. A null or empty interface list yields an empty string.
     */
    private String getReceiverInterfaceName() {
        if (receiverInterfaceRule != null && !CollectionUtils.isEmpty(receiverInterfaceRule.getInterface())) {
            return receiverInterfaceRule.getInterface().get(0).getName();
        } else {
            return "";
        }
    }
}
