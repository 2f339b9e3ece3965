/*
 * Models the outcome of one message in a test run: its identifiers, processing stage, status, and
 * links to payloads and comparison data. Static helpers build a repeatable GUID-style message id
 * from the run id and the inbound message id, and turn a ReceivedReportEntryItem into bytes and
 * back. The additionalData string is parsed lazily into a cached Message.AdditionalData object.
 * That object's source platform decides whether message properties come from the dynamic
 * configuration list or the trace property list, and both lists are filled from serialized text
 * inside the cached object.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.SerializationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Lombok generates getters and setters for every field, but the explicit getters and
 * setAdditionalData below replace the generated ones. toString prints only fields marked
 * ToString.Include plus the superclass output.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@Slf4j
public class TestRunResult extends AbstractEntity {

    /**
     * Both prefixes are eight characters long, the same width as the first GUID group they
     * replace.
     */
    private static final String GARRAVAN_CONFIDENTIAL_DATA_PREFIX = "f19af999";
    private static final String GARRAVAN_SIMPLE_DATA_PREFIX = "f10af000";

    @ToString.Include
    private String testRunId;
    @ToString.Include
    private String inboundMessageId;
    private String groupId;
    @ToString.Include
    private String expectedMessageId;

    @ToString.Include
    private String receiverHash;

    @ToString.Include
    private String orderNumber;
    @ToString.Include
    private MessageProcessingStage stage;
    @ToString.Include
    private ProcessingType processingType;
    @ToString.Include
    private FileType messageType;
    @ToString.Include
    private Date receivingDate;
    private boolean coveredByReport;

    private int duration;

    @ToString.Include
    private TestRunResultStatus resultStatus;

    private String payloadId;

    private String remotePayloadId;

    private String compareResultId;
    private String externalId;
    private String externalMessageId;
    private boolean hasConfidentialData;
    @ToString.Include
    private boolean mplAttachment;


    /**
     * Fields marked JsonIgnore are skipped when Jackson writes or reads this entity as JSON.
     */
    @JsonIgnore
    private String organizationId;

    private String additionalData;
    private String messageDataId;

    /**
     * Cache of the parsed additionalData; setAdditionalData resets it and the next
     * getDeserializedAdditionalData call rebuilds it.
     */
    @JsonIgnore
    private Message.AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private byte[] comparisonResult;

    private BlobStoreEntry payloadEntry;

    private Integer groupIdInt;
    private String inboundPayloadId;
    private Message expectedOutboundMessage;

    private List<DynamicProperty> dynamicConfiguration;
    private List<RunStepProperty> traceMessageProperties;

    public static String generateTestMessageIdFromTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean hasConfidentialData) {
        String hash = HashBuilder.init()
            .append(testRunId)
            .append(inboundMessageId)
            .build();
        // Cuts the hash into groups of 8, 4, 4 and 4 characters plus the rest, joined by dashes; a
        // hash shorter than 20 characters makes substring throw.
        String guid = StringUtils.join(
                Arrays.asList(
                hash.substring(0, 8),
                hash.substring(8, 12),
                hash.substring(12, 16),
                hash.substring(16, 20),
                hash.substring(20)
            ),
            "-"
        );

        // the first GUID group is replaced by a prefix telling whether the message holds confidential data
        if (hasConfidentialData) {
            // guid.substring(8) starts at the first dash, so aaaaaaaa-bbbb-... becomes the prefix
            // followed by -bbbb-..., and the length stays the same.
            guid = String.format("%s%s", GARRAVAN_CONFIDENTIAL_DATA_PREFIX, guid.substring(8));
        } else {
            guid = String.format("%s%s", GARRAVAN_SIMPLE_DATA_PREFIX, guid.substring(8));
        }

        return guid;
    }

    public static byte[] serializeCompareResult(ReceivedReportEntryItem compareResult) {
        if (compareResult == null) {
            return null;
        }
        return SerializationUtils.serialize(compareResult);
    }

    /**
     * Returns null for null input, and also when deserializing fails, because the exception is
     * only logged. A result that has a ResultStatus but no TestRunResultStatus gets the latter
     * derived, so callers can read TestRunResultStatus either way.
     */
    public static ReceivedReportEntryItem deserializeCompareResult(byte[] compareResult) {
        if (compareResult == null) {
            return null;
        }
        ReceivedReportEntryItem result = null;
        try {
            result = SerializationUtils.deserialize(compareResult, ReceivedReportEntryItem.class);
            if (result.getTestRunResultStatus() == null && result.getStatus() != null) {
                result.setTestRunResultStatus(fromResultStatus(result.getStatus()));
            }
        } catch (Exception ex) {
            log.error("Error was occurred while deserializing comparison result: {}. Stack trace: \n {}", ExceptionUtils.getMessage(ex), ExceptionUtils.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Each ResultStatus maps to the same-named TestRunResultStatus except UNFINISHED, which
     * becomes NOT_RECEIVED. A switch expression must cover every constant, so a new ResultStatus
     * constant needs a case here.
     */
    private static TestRunResultStatus fromResultStatus(ResultStatus resultStatus) {
        return switch (resultStatus) {
            case UNFINISHED -> TestRunResultStatus.NOT_RECEIVED;
            case UNEXPECTED -> TestRunResultStatus.UNEXPECTED;
            case NOT_COMPARED -> TestRunResultStatus.NOT_COMPARED;
            case SUCCESS -> TestRunResultStatus.SUCCESS;
            case ERROR -> TestRunResultStatus.ERROR;
        };
    }

    /**
     * Never returns null: with no additionalData string, an empty AdditionalData is created and
     * cached, and changes made to it persist until setAdditionalData is called.
     */
    public Message.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            this.deserializedAdditionalData = additionalData != null ? Message.deserializeAdditionalData(additionalData) : new Message.AdditionalData();
        }
        return deserializedAdditionalData;
    }

    /**
     * Writes the cached object back into additionalData; call it after changing the object from
     * getDeserializedAdditionalData, or the string keeps the old content.
     */
    public void serializeAdditionalData() {
        additionalData = Message.serializeAdditionalData(getDeserializedAdditionalData());
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string instead of returning data
        // parsed from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Override
    public String getEntityTitle() {
        Message.AdditionalData additionalData = getDeserializedAdditionalData();
        // processingType and stage must be set. With short name X, stage 2 and order 17 this gives
        // OUTBOUND|X|Stage 2|17; a null orderNumber is joined as an empty string.
        String title = StringUtils.join(
            Arrays.asList(
                "OUTBOUND",
                processingType.getShortName(),
                String.format("Stage %s", stage.getStageNumber()),
                orderNumber
            ),
            "|"
        );
        // When a source platform is known, the part built from additionalData is appended after
        // one more pipe.
        if (additionalData.getSourceSystemPlatform() == null) {
            return title;
        } else {
            return StringUtils.join(
                Arrays.asList(
                    title,
                    Message.buildTitleFromAdditionalData(additionalData)
                ),
                "|"
            );
        }
    }

    public EntityType getEntityType() {
        return EntityType.TEST_RUN_RESULT;
    }

    @JsonIgnore
    public TestRunResult getSelf() {
        return this;
    }

    /**
     * Creates and stores an empty list on first use, so additions made to the returned list stay
     * on this result.
     */
    public List<DynamicProperty> getDynamicConfiguration() {
        if (dynamicConfiguration == null) {
            dynamicConfiguration = new ArrayList<>();
        }
        return dynamicConfiguration;
    }

    /**
     * Replaces any current list with one parsed from the serialized dynamic configuration inside
     * additionalData, and returns this so calls can be chained.
     */
    public TestRunResult parseDynamicConfiguration() {
        this.dynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(getDeserializedAdditionalData().getSerializedDynamicConfiguration());
        return this;
    }

    /**
     * Same store-on-first-use empty-list rule as the dynamic configuration getter.
     */
    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    public TestRunResult parseTraceMessageProperties() {
        this.traceMessageProperties = Message.AdditionalData.deserializeTraceMessageProperties(getDeserializedAdditionalData().getSerializedTraceMessageProperties());
        return this;
    }

    /**
     * Returns the list the platform selects without parsing it, so that list stays empty until
     * parseMessageProperties or a setter fills it. Other platforms get a fresh list that is not
     * stored anywhere.
     */
    public List<? extends AbstractMessageProperty> getMessageProperties() {
        return switch (getDeserializedAdditionalData().getSourceSystemPlatform()) {
            case PRO -> getDynamicConfiguration();
            case CPI, API_MANAGEMENT -> getTraceMessageProperties();
            default -> new ArrayList<>();
        };
    }

    public TestRunResult parseMessageProperties() {
        return switch (getDeserializedAdditionalData().getSourceSystemPlatform()) {
            case PRO -> parseDynamicConfiguration();
            case CPI, API_MANAGEMENT -> parseTraceMessageProperties();
            default -> this;
        };
    }

    /**
     * Unlike getMessageProperties, this parses on demand when the platform's list is null or
     * empty, then keys each property value by its qualified name; other platforms give an empty
     * map.
     */
    public Map<String, String> extractMessagePropertiesAsMap() {
        Platform sourceSystemPlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourceSystemPlatform == Platform.PRO) {
            if (dynamicConfiguration == null || dynamicConfiguration.isEmpty()) {
                parseDynamicConfiguration();
            }
            return Utils.buildMapFromList(
                dynamicConfiguration,
                DynamicProperty::getQualifiedName,
                DynamicProperty::getValue
            );
        } else if (sourceSystemPlatform == Platform.CPI || sourceSystemPlatform == Platform.API_MANAGEMENT) {
            if (traceMessageProperties == null || traceMessageProperties.isEmpty()) {
                parseTraceMessageProperties();
            }
            return Utils.buildMapFromList(
                traceMessageProperties,
                RunStepProperty::getQualifiedName,
                RunStepProperty::getValue
            );
        } else {
            return new HashMap<>();
        }
    }
}
