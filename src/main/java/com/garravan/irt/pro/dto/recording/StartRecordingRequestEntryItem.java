/*
 * Holds one recording request together with the integration objects to record for it; the request
 * comes from the constructor and the objects are added afterwards.
 */
package com.garravan.irt.pro.dto.recording;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One recording request to start and the integration objects whose messages it records.
 */
@Getter
@Setter
@ToString
public class StartRecordingRequestEntryItem {

    private RecordingRequest recordingRequest;
    /**
     * Starts as an empty, mutable list, so callers can add objects right after construction
     * without a null check.
     */
    private List<IntegrationObject> integrationObjectsToRecord = new ArrayList<>();

    public StartRecordingRequestEntryItem(RecordingRequest recordingRequest) {
        this.recordingRequest = recordingRequest;
    }
}
