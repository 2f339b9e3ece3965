/*
 * Ties a polling request to one RecordingRequest. The constructor fixes the entity type to
 * RECORDING_REQUEST and hands the owner id and creation date to the parent. The id and the owner
 * entity are then read from the held recording request on every call rather than copied. The
 * progress fields printed by toString are inherited and are maintained by the parent and its
 * callers.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.util.Date;

import lombok.Getter;

/**
 * Polling request for one recording request, which is both the owner entity and the source of
 * the entity id.
 */
public class RecordingRequestPollingRequest extends AbstractEntityPollingRequest {

    @Getter
    private final RecordingRequest recordingRequest;

    /**
     * recordingRequest is not checked for null; getEntityId and toString dereference it and would
     * throw a NullPointerException.
     */
    public RecordingRequestPollingRequest(String ownerGlobalPoolingRequestId, Date entityCreationDate, RecordingRequest recordingRequest) {
        super(ownerGlobalPoolingRequestId, EntityType.RECORDING_REQUEST, entityCreationDate);
        this.recordingRequest = recordingRequest;
    }

    @Override
    public String getEntityId() {
        return recordingRequest.getId();
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return recordingRequest;
    }

    @Override
    public String toString() {
        // Prints only the recording request's id, not the whole object, next to the inherited
        // progress and status fields.
        return "RecordingRequestPollingRequest{" +
            "recordingRequest.id=" + recordingRequest.getId() +
            ", ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", entityCreationDate=" + entityCreationDate +
            ", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
            ", countOfRequiredForPollingMessagesOrGroups=" + countOfRequiredForPollingMessagesOrGroups +
            ", countOfPolledMessagesOrGroups=" + countOfPolledMessagesOrGroups +
            ", status=" + status +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }
}
