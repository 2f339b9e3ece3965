/*
 * Models a recorded message and the keys built from its JSON metadata.
 * getDeserializedAdditionalData parses additionalData once. buildHash, the title builders and
 * extractMessagePropertiesAsMap all read that parsed object and branch on sourceSystemPlatform,
 * taking the sender, interface and receiver fields for Platform.PRO and the step fields otherwise.
 * Writers such as initMessageAndPartnerByB2BScenarioObjectData change only the cached object, so
 * serializeAdditionalData() must follow before the string is stored. splitMessagesByGroup is a
 * standalone helper that sorts messages into buckets by group and direction.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.hcp.integration.dto.B2BScenarioMessage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A recorded message (inbound or outbound) of a message group; the payload is kept in a
 * BlobStoreEntry. Platform specific metadata lives in the JSON additionalData.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"additionalData", "deserializedAdditionalData", "payloadEntry"})
public class Message extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    private String recordingRequestId;
    private String testCaseId;
    private String groupId;
    private String outboundGroupId;
    private String orderNumber;
    private IntegrationObjectType objectType;
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;
    private Date creationDate;
    private String createdBy;
    private Date remoteProcessingDate;
    private String externalId;
    private boolean testWithAggregator;
    private boolean mplAttachment;
    private boolean tempMessage;
    private boolean hasConfidentialData;
    private String payloadId;
    private String remotePayloadId;
    private String messageDataId;
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private BlobStoreEntry payloadEntry;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "Message");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "Message");
    }

    /**
     * Hash of what identifies the receiving side of a message (the platform and its receiver
     * metadata), so that a test result can be matched to the recorded message it corresponds to.
     * Run specific values (message ids, run ids, dates) are left out.
     */
    public static String buildHashFromAdditionalData(AdditionalData additionalData) {
        // The platform is appended first, so the same receiver values under different platforms
        // hash differently. Adding, removing or reordering appended values can change every hash
        // built, and hashes built earlier would no longer match.
        HashBuilder hashBuilder = HashBuilder.init().append(additionalData.getSourceSystemPlatform());
        // Only Platform.PRO takes the sender, interface and receiver; a null platform falls into
        // the step branch below.
        if (additionalData.getSourceSystemPlatform() == Platform.PRO) {
            CommunicationComponentID from = additionalData.getFrom();
            DesignObjectID interfaceInfo = additionalData.getInterfaceInfo();
            CommunicationComponentID to = additionalData.getTo();
            // A missing from, interface or to object appends null for each of its values instead
            // of skipping them, keeping the count of appended values at six.
            hashBuilder
                .append(from != null ? from.getPartyID() : null)
                .append(from != null ? from.getComponentID() : null)
                .append(interfaceInfo != null ? interfaceInfo.getName() : null)
                .append(interfaceInfo != null ? interfaceInfo.getNamespace() : null)
                .append(to != null ? to.getPartyID() : null)
                .append(to != null ? to.getComponentID() : null);
        } else {
            hashBuilder
                .append(additionalData.getModelStepId())
                .append(additionalData.getActivity())
                .append(additionalData.getBranchId())
                .append(additionalData.getSplitIndex())
                .append(additionalData.getMulticastIndex())
                .append(additionalData.getGarravanSplitIndex())
                .append(additionalData.getGarravanMulticastIndex())
                .append(additionalData.getChildCount())
                .append(additionalData.isRelatesToFirstMpl())
                .append(additionalData.getTopicName());
        }
        return hashBuilder.build();
    }

    // Parses the message's additionalData if it was not read yet; the message's own fields, such
    // as direction or order number, play no part.
    public static String buildHash(Message message) {
        return buildHashFromAdditionalData(message.getDeserializedAdditionalData());
    }

    /**
     * The receiver part of an entity title: sender|interface|receiver for PI/PO, the step of the
     * integration flow for CPI, the topic for Event Mesh. Missing values are skipped.
     */
    public static String buildTitleFromAdditionalData(AdditionalData additionalData) {
        List<String> parts;
        // Example for Platform.PRO: a blank sender party with component "C1", interface namespace
        // "urn:a" with name "I", and no receiver give the parts "C1", "urn:a/I" and null, joined
        // to "C1|urn:a/I".
        if (additionalData.getSourceSystemPlatform() == Platform.PRO) {
            CommunicationComponentID from = additionalData.getFrom();
            DesignObjectID interfaceInfo = additionalData.getInterfaceInfo();
            CommunicationComponentID to = additionalData.getTo();
            parts = Arrays.asList(
                from != null ? joinNonBlank("/", from.getPartyID(), from.getComponentID()) : null,
                interfaceInfo != null ? joinNonBlank("/", interfaceInfo.getNamespace(), interfaceInfo.getName()) : null,
                to != null ? joinNonBlank("/", to.getPartyID(), to.getComponentID()) : null
            );
        } else {
            // Falls back to modelStepId only when stepName is null; an empty stepName is kept and
            // then dropped by joinNonBlank, leaving no step part.
            parts = Arrays.asList(
                additionalData.getIflowTechnicalName(),
                additionalData.getStepName() != null ? additionalData.getStepName() : additionalData.getModelStepId(),
                additionalData.getTopicName()
            );
        }
        // Null or blank parts are dropped, so the result is an empty string when nothing is set.
        return joinNonBlank("|", parts.toArray(new String[0]));
    }

    /**
     * A message of a B2B scenario is known by the scenario's message type and trading partner.
     */
    public static void initMessageAndPartnerByB2BScenarioObjectData(Message message, B2BScenarioMessage.B2BScenarioObjectData b2BScenarioObjectData) {
        // A null object data leaves the message untouched. The values go only into the cached
        // parsed object; call serializeAdditionalData() on the message to store them in the
        // string.
        if (b2BScenarioObjectData != null) {
            message.getDeserializedAdditionalData().setMessage(b2BScenarioObjectData.getMessage());
            message.getDeserializedAdditionalData().setPartner(b2BScenarioObjectData.getPartner());
        }
    }

    private static String joinNonBlank(String separator, String... values) {
        // Skips null, empty and whitespace-only values before joining, e.g. ("/", null, "C1")
        // gives "C1" with no leading separator.
        return Arrays.stream(values).filter(StringUtils::isNotBlank).collect(Collectors.joining(separator));
    }

    /**
     * Groups messages by group id, keeping the order of first appearance: the left list holds the
     * inbound messages of a group, the right list the others.
     */
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> messages) {
        // LinkedHashMap keeps groups in first-seen order; a null group id is also a valid key and
        // collects the messages without a group.
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = new LinkedHashMap<>();
        // A null list throws NullPointerException here.
        for (Message message : messages) {
            MutablePair<List<Message>, List<Message>> groupMessages = groupIdToMessages.computeIfAbsent(
                message.getGroupId(),
                groupId -> new MutablePair<>(new ArrayList<>(), new ArrayList<>())
            );
            // Anything not INBOUND, including a null direction, goes to the right list. Example:
            // m1(g1, INBOUND), m2(g2, OUTBOUND), m3(g1, OUTBOUND) give g1 -> ([m1], [m3]) and g2
            // -> ([], [m2]).
            if (message.getDirection() == Direction.INBOUND) {
                groupMessages.getLeft().add(message);
            } else {
                groupMessages.getRight().add(message);
            }
        }
        return groupIdToMessages;
    }

    /**
     * Parses once and caches the result; changes to it are stored by serializeAdditionalData().
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Replaces the Lombok setter to clear the cache first, so the next read parses the new string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Stores changes made on the cached object; on an unread message it parses and rewrites the
    // current string.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Lets the message serve as its own value in map-building helpers.
     */
    @JsonIgnore
    public Message getSelf() {
        return this;
    }

    /**
     * E.g. "INBOUND|<processing type>|Stage 1|<order number>|<receiver title>".
     */
    @Override
    public String getEntityTitle() {
        // Null pieces become empty segments instead of being dropped, so the title always has four
        // fields; a message without a stage gets two separators in a row, e.g. "INBOUND|<short
        // name>||7".
        String title = StringUtils.join(
            Arrays.asList(
                Objects.toString(direction, ""),
                processingType != null ? processingType.getShortName() : "",
                stage != null ? String.format("Stage %s", stage.getStageNumber()) : "",
                Objects.toString(orderNumber, "")
            ),
            "|"
        );
        // The receiver part is added only when the platform is set; if that part comes back empty,
        // the title ends with a bare separator.
        AdditionalData messageAdditionalData = getDeserializedAdditionalData();
        return messageAdditionalData.getSourceSystemPlatform() == null
            ? title
            : title + "|" + buildTitleFromAdditionalData(messageAdditionalData);
    }

    /**
     * Dynamic configuration for PI/PO messages, trace headers and properties for CPI and API
     * Management ones, keyed by qualified name.
     */
    public Map<String, String> extractMessagePropertiesAsMap() {
        AdditionalData messageAdditionalData = getDeserializedAdditionalData();
        Platform sourceSystemPlatform = messageAdditionalData.getSourceSystemPlatform();
        // PRO messages carry dynamic configuration as a serialized string parsed by
        // CompoundPropertyParser; CPI and API_MANAGEMENT messages carry a JSON list of
        // RunStepProperty.
        if (sourceSystemPlatform == Platform.PRO) {
            return Utils.buildMapFromList(
                CompoundPropertyParser.parseDynamicConfigurationFully(messageAdditionalData.getSerializedDynamicConfiguration()),
                DynamicProperty::getQualifiedName,
                DynamicProperty::getValue
            );
        } else if (sourceSystemPlatform == Platform.CPI || sourceSystemPlatform == Platform.API_MANAGEMENT) {
            return Utils.buildMapFromList(
                AdditionalData.deserializeTraceMessageProperties(messageAdditionalData.getSerializedTraceMessageProperties()),
                RunStepProperty::getQualifiedName,
                RunStepProperty::getValue
            );
        }
        // Any other platform, or none, gives a new empty mutable map.
        return new HashMap<>();
    }

    /**
     * Platform specific metadata of a message (also used by TestRunResult).
     */
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Selects the branch in the hash, title and property builders; when null, getEntityTitle
         * leaves out the receiver part.
         */
        private Platform sourceSystemPlatform;
        /**
         * Set together with partner from B2B scenario object data.
         */
        private String message;
        private String partner;
        private String contentType;

        // PI/PO
        private String externalId;
        private String refToMessageId;
        private String correlationId;
        private CommunicationComponentID from;
        private DesignObjectID interfaceInfo;
        private CommunicationComponentID to;
        private String operationMapping;
        /**
         * Read only for Platform.PRO messages, by extractMessagePropertiesAsMap.
         */
        private String serializedDynamicConfiguration;
        private String afdStatus;
        private boolean senderMetadataNeedsToBeUpdated;
        private boolean interfaceShouldBeMappedManually;
        private String messageKey;

        // CPI
        private String messageProcessingLogId;
        private String runId;
        private String iflowTechnicalName;
        /**
         * Part of the step hash, and used in the title when stepName is null.
         */
        private String modelStepId;
        private String stepName;
        private Integer childCount;
        private String branchId;
        private String activity;
        private Integer splitIndex;
        private Integer multicastIndex;
        private String garravanSplitIndex;
        private String garravanMulticastIndex;
        private boolean relatesToFirstMpl;
        private boolean groupCanHaveMplAttachments;
        private String firstModelStepIdOfSenderScenario;
        private String sapApplicationId;
        /**
         * JSON list of RunStepProperty as written by serializeTraceMessageProperties; null means
         * no properties.
         */
        private String serializedTraceMessageProperties;
        private boolean relatedToB2bScenario;

        // test run results
        private List<String> externalMessageIds;
        private String comparisonError;

        // Event Mesh
        private String topicName;

        public static String serializeTraceMessageProperties(List<RunStepProperty> traceMessageProperties) {
            // A null list stays null instead of becoming an empty JSON array; reading that null
            // back gives an empty list, not an error.
            if (traceMessageProperties == null) {
                return null;
            }
            try {
                return jsonMapper.writeValueAsString(traceMessageProperties);
            } catch (JsonProcessingException ex) {
                // The method declares no checked exception, so DataSerializationException is
                // unchecked and callers need no throws clause.
                throw new DataSerializationException("Error occurred while serializing trace message properties.", ex);
            }
        }

        /**
         * A null string gives an empty list.
         */
        public static List<RunStepProperty> deserializeTraceMessageProperties(String serializedTraceMessageProperties) {
            if (serializedTraceMessageProperties == null) {
                return new ArrayList<>();
            }
            try {
                // The anonymous TypeReference keeps the element type at run time, so Jackson
                // builds RunStepProperty objects instead of maps.
                return jsonMapper.readValue(serializedTraceMessageProperties, new TypeReference<List<RunStepProperty>>() {
                });
            } catch (IOException ex) {
                throw new DataDeserializationException(
                    String.format("Error occurred while deserializing trace message properties %s.", serializedTraceMessageProperties), ex);
            }
        }
    }
}
