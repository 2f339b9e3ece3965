/*
 * Public API body for creating recording requests, holding one RecordingRequestModelV1 per request
 * and a change-list activation flag.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates one recording request per model; activateChangeList activates the PI/PO change list
 * that the scenario update opens.
 */
@Getter
@Setter
@ToString
public class RecordingRequestCreationRequestV1 {

    /**
     * Starts as an empty list, so an omitted list means no models.
     */
    private List<RecordingRequestModelV1> recordingRequestModels = new ArrayList<>();
    private boolean activateChangeList;
}
