/*
 * A serializable holder for one event received from an Event Mesh. It implements ReceivedMessage
 * through Lombok accessors, and its toString leaves out the raw payload bytes.
 */
package com.garravan.irt.testing.eventmesh.application.model;

import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An event taken from an Event Mesh queue with the topic it was published to: a recorded message
 * of a recording request, or a result of a test run.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class EventMeshReceivedMessage implements ReceivedMessage, Serializable {

    private Type type;
    private String groupId;
    private Direction direction;
    /**
     * Starts as NONE rather than null when no stage is set.
     */
    private MessageProcessingStage stage = MessageProcessingStage.NONE;
    private String topic;
    private String externalId;
    private String orderNumber;
    private byte[] payload;
    private RecordingRequest recordingRequest;
    private TestRun testRun;
    private String inboundMessageId;
    private String irtInsertedEntityId;

    /**
     * The id comes from the attached test run, so it stays null until a TestRun is set; no
     * separate id field is kept.
     */
    @Override
    public String getTestRunId() {
        return testRun != null ? testRun.getId() : null;
    }
}
