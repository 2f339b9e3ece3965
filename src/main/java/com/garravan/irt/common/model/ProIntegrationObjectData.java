/*
 * Models the PI/PO side of an integration object. Most analysis results sit in the JSON
 * additionalData, read through a lazily cached AdditionalData. Parse on first access, change the
 * object, then call serializeAdditionalData() to store it; setAdditionalData drops the cache. The
 * accessors at the end read that cached object and are marked @JsonIgnore, so Jackson does not
 * write them as extra properties beside the raw string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Data of a PI/PO integration object (ICO, agreement, receiver determination): its message
 * header, scenario id and the JSON additional data the analyzer fills.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "trackedObject", "relatedObjects"})
public class ProIntegrationObjectData extends IntegrationObjectData {

    // Message header of the object; getCompressedHeader flattens it into one pipe-separated key.
    private MessageHeaderID header;
    private String scenarioId;
    private String processingTypeShortName;
    /**
     * Id of the external configuration store entry holding the sender module process.
     */
    private String serializedSenderModuleProcessId;
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Filled only when the object is shown with its related objects.
     */
    private TrackedObject trackedObject;
    private List<IntegrationObject> relatedObjects;
    private String relatedObjectsFieldName;

    // A new instance starts with scenarioProcessingType UNDEFINED, wildcard false, and empty sets
    // and lists. The sender channel, both retrieving ways, wildcardSide and the parent scenario
    // start null.
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private ProcessingType scenarioProcessingType = ProcessingType.UNDEFINED;
        private boolean overrideScenarioType;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private ProMessagesRetrievingWay defaultProMessagesRetrievingWay;
        private boolean overrideProMessagesRetrievingWay;
        private String trackedObjectId;
        /**
         * Boxed Boolean, so unlike the primitive flags it can be null if set to null.
         */
        private Boolean wildcard = false;
        private ChannelDirection wildcardSide;
        /**
         * Initialized as LinkedHashSets, which keep insertion order and ignore duplicate ids while
         * the object is built in memory.
         */
        private Set<String> relatedAgreementIds = new LinkedHashSet<>();
        private String relatedWildcardIco;
        private Set<String> relatedWildcardIcos = new LinkedHashSet<>();
        private Set<String> childScenariosInTheBridge = new LinkedHashSet<>();
        private String parentScenarioInTheBridge;
        private boolean testSeparately;
        /**
         * Null when no sender channel is known; getSenderChannelAdapterType then returns null.
         */
        private ChannelInfo senderChannel;
        private List<OutboundProcessing> outboundProcessingList = new ArrayList<>();
        private List<MessageMappingObject> messageMappingObjects = new ArrayList<>();
        private boolean loggingConfigurationPresentedInModel;
        private boolean defaultAdapterModulesValidationFailed;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "ProIntegrationObjectData");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "ProIntegrationObjectData");
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Clears the cached parse first, so the accessors below stop returning values of the old
    // string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Stores changes made on the cached object; the accessors below only read it, so they never
    // need this call.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * The header as "senderParty|senderComponent|interfaceName|interfaceNamespace|receiverParty|receiverComponent".
     */
    @JsonIgnore
    public String getCompressedHeader() {
        // A missing header gives null, not a string of empty segments.
        if (header == null) {
            return null;
        }
        // Null parts become empty strings, so the result always has six segments and five
        // separators. E.g. a null sender party with component "S", interface "I" in "urn:a", and a
        // null receiver party with component "R" give "|S|I|urn:a||R".
        return String.join("|",
            StringUtils.defaultString(header.getSenderPartyID()),
            StringUtils.defaultString(header.getSenderComponentID()),
            StringUtils.defaultString(header.getInterfaceName()),
            StringUtils.defaultString(header.getInterfaceNamespace()),
            StringUtils.defaultString(header.getReceiverPartyID()),
            StringUtils.defaultString(header.getReceiverComponentID())
        );
    }

    /**
     * A scenario is part of a sync/async bridge when it has child scenarios or a parent one.
     */
    @JsonIgnore
    public boolean isPartOfTheBridgeScenario() {
        AdditionalData data = getDeserializedAdditionalData();
        // isNotEmpty treats an empty parent string as no parent, but a parent made only of spaces
        // still counts.
        return CollectionUtils.isNotEmpty(data.getChildScenariosInTheBridge()) || StringUtils.isNotEmpty(data.getParentScenarioInTheBridge());
    }

    @JsonIgnore
    public AdapterType getSenderChannelAdapterType() {
        ChannelInfo senderChannel = getDeserializedAdditionalData().getSenderChannel();
        return senderChannel != null ? senderChannel.getAdapterType() : null;
    }

    @JsonIgnore
    public boolean isLoggingConfigurationPresentedInModel() {
        // Parses additionalData on first call; a null string reads as false, because a new
        // AdditionalData has the flag unset.
        return getDeserializedAdditionalData().isLoggingConfigurationPresentedInModel();
    }

    @JsonIgnore
    public boolean isDefaultAdapterModulesValidationFailed() {
        // Same lazy read as above; false when additionalData is null.
        return getDeserializedAdditionalData().isDefaultAdapterModulesValidationFailed();
    }
}
