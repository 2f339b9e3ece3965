/*
 * Holds one received integration message as a mutable, serializable bean that carries its
 * identifiers, routing, processing stage, test-run flags and raw payload. Lombok generates the
 * accessors, both constructors and a builder, so instances can be filled field by field or built
 * in one chain. toMessageInterface flattens the sender, interface and receiver into one
 * pipe-delimited key. deepCopy produces an independent instance whose mutable parts (date, payload
 * bytes, routing IDs) are not shared with the source.
 */
package com.garravan.irt.pro.integration;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * The generated toString leaves out dynamicConfiguration and payload, so logging an instance never
 * prints the raw bytes or the configuration text.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"dynamicConfiguration", "payload"})
public class ProReceivedMessage implements ReceivedMessage, Serializable {

    private ReceivedMessage.Type type;
    private String messageId;
    private String refToMessageId;

    private String correlationId;
    private String groupId;
    private String outboundGroupId;

    private String remotePayloadId;
    private String webAppId;

    private Direction direction;
    private IntegrationObjectType objectType;
    private ProcessingType processingType;
    private MessageProcessingStage stage;

    private String orderNum;

    private Date remoteProcessingDate;

    private String contentType;
    private String externalId;
    private CommunicationComponentID from;
    private DesignObjectID interfaceInfo;
    private CommunicationComponentID to;
    private String operationMapping;

    private String dynamicConfiguration;

    // Raw message body, stored as bytes; whether it still needs decompressing is tracked
    // separately by needToDecompressPayload.
    private byte[] payload;

    private String recordingRequestId;

    private ProcessingType testCaseProcessingType;

    private String testRunId;

    private String inboundMessageId;

    // A Long, so it can be null when unknown; the three flags below are primitives and start as
    // false.
    private Long runDuration;
    private boolean stopMessageAfterTesting;
    private boolean cancelMessage;
    private boolean unexpectedTestRunResult;

    private String messageKey;

    private String caption;

    private String version;

    // Builder.Default makes a builder-made instance start at true unless the builder sets this
    // flag.
    @Builder.Default
    private boolean needToDecompressPayload = true;

    private String irtInsertedEntityId;

    private String outboundMessageCorrelationIdRegex;

    private String status;

    // Joins six parts with pipes in the order sender party, sender component, interface name,
    // interface namespace, receiver party, receiver component; a null or empty part becomes an
    // empty string, so the separators stay in place, e.g. receiver party missing gives
    // "P|C|I|urn:x||R". From, interfaceInfo and to must be non-null, since each is dereferenced
    // directly.
    public String toMessageInterface() {
        return String.format(
                "%s|%s|%s|%s|%s|%s",
                StringUtils.defaultIfEmpty(getFrom().getPartyID(), ""),
                StringUtils.defaultIfEmpty(getFrom().getComponentID(), ""),
                StringUtils.defaultIfEmpty(getInterfaceInfo().getName(), ""),
                StringUtils.defaultIfEmpty(getInterfaceInfo().getNamespace(), ""),
                StringUtils.defaultIfEmpty(getTo().getPartyID(), ""),
                StringUtils.defaultIfEmpty(getTo().getComponentID(), "")
        );
    }

    // Strings and enums are shared as they are immutable, while the date, payload and the three
    // routing IDs get new objects, so changing the copy's mutable parts leaves the source
    // untouched.
    public ProReceivedMessage deepCopy() {
        ProReceivedMessage copy = new ProReceivedMessage();
        copy.setType(this.type);
        copy.setMessageId(this.messageId);
        copy.setRefToMessageId(this.refToMessageId);
        copy.setCorrelationId(this.correlationId);
        copy.setGroupId(this.groupId);
        copy.setOutboundGroupId(this.outboundGroupId);
        copy.setRemotePayloadId(this.remotePayloadId);
        copy.setWebAppId(this.webAppId);
        copy.setDirection(this.direction);
        copy.setObjectType(this.objectType);
        copy.setProcessingType(this.processingType);
        copy.setStage(this.stage);
        copy.setOrderNum(this.orderNum);
        // Copies the millisecond value into a new Date, because a shared Date could be changed
        // through either instance.
        copy.setRemoteProcessingDate(this.remoteProcessingDate != null ? new Date(this.remoteProcessingDate.getTime()) : null);
        copy.setContentType(this.contentType);
        copy.setExternalId(this.externalId);
        // When the source has no sender the copy keeps the null left by the no-args constructor
        // instead of building an empty ID.
        if (this.from != null) {
            copy.setFrom(
                    CommunicationComponentID.builder()
                            .partyID(this.from.getPartyID())
                            .componentID(this.from.getComponentID())
                            .build()
            );
        }
        if (this.interfaceInfo != null) {
            // The software component version ID is passed on by reference, not rebuilt like the
            // name and namespace.
            copy.setInterfaceInfo(
                    DesignObjectID.builder()
                            .name(this.interfaceInfo.getName())
                            .namespace(this.interfaceInfo.getNamespace())
                            .softwareComponentVersionID(this.interfaceInfo.getSoftwareComponentVersionID())
                            .build()
            );
        }
        if (this.to != null) {
            copy.setTo(
                    CommunicationComponentID.builder()
                            .partyID(this.to.getPartyID())
                            .componentID(this.to.getComponentID())
                            .build()
            );
        }
        copy.setOperationMapping(this.operationMapping);
        copy.setDynamicConfiguration(this.dynamicConfiguration);
        // clone gives the copy its own array of the same length and contents.
        copy.setPayload(this.payload != null ? this.payload.clone() : null);
        copy.setRecordingRequestId(this.recordingRequestId);
        copy.setTestCaseProcessingType(this.testCaseProcessingType);
        copy.setTestRunId(this.testRunId);
        copy.setInboundMessageId(this.inboundMessageId);
        copy.setRunDuration(this.runDuration);
        copy.setStopMessageAfterTesting(this.stopMessageAfterTesting);
        copy.setCancelMessage(this.cancelMessage);
        copy.setUnexpectedTestRunResult(this.unexpectedTestRunResult);
        copy.setMessageKey(this.messageKey);
        copy.setCaption(this.caption);
        copy.setVersion(this.version);
        // Set explicitly so the copy mirrors the source, whatever the no-args constructor starts
        // it at.
        copy.setNeedToDecompressPayload(this.needToDecompressPayload);
        copy.setIrtInsertedEntityId(this.irtInsertedEntityId);
        copy.setOutboundMessageCorrelationIdRegex(this.outboundMessageCorrelationIdRegex);
        copy.setStatus(this.status);
        return copy;
    }
}
