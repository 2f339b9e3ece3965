/*
 * Groups the recording request items to start on one agent.
 */
package com.garravan.irt.pro.dto.recording;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The recording requests to start on one agent, one item per recording request.
 */
@Getter
@Setter
@ToString
public class StartRecordingRequestEntry {

    private Agent agent;
    /**
     * Starts empty, and items are added to it per recording request.
     */
    private List<StartRecordingRequestEntryItem> startRecordingRequestEntryItems = new ArrayList<>();

    /**
     * The only constructor, so every entry is bound to an agent when created.
     */
    public StartRecordingRequestEntry(Agent agent) {
        this.agent = agent;
    }
}
