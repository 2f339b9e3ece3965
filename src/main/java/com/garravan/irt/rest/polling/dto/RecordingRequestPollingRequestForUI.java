/*
 * Recording request node of the UI polling tree, holding the polled recording request next to the
 * shared run fields that fill sets.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.model.RecordingRequest;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * UI view of the polling of one recording request.
 */
@Getter
@SuperBuilder
public class RecordingRequestPollingRequestForUI extends AbstractMessagesPollingRequestForUI {

    private RecordingRequest recordingRequest;
}
