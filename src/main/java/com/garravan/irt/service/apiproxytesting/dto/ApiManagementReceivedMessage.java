/*
 * Carries one message captured at an API proxy. Its type, group, direction and processing stage
 * are kept next to the payload and the HTTP headers. The message is tied to either a recording
 * request or a test run, and the id getters read through to whichever of the two is set. The
 * payload is left out of `toString` so that logs don't carry message bodies.
 */
package com.garravan.irt.service.apiproxytesting.dto;

import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A request (inbound) or response (outbound) that passed an API proxy, with its HTTP headers: a
 * recorded message of a recording request, or a result of a test run.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class ApiManagementReceivedMessage implements ReceivedMessage, Serializable {

    private Type type;
    private String groupId;
    private Direction direction;
    /**
     * A new message starts at stage NONE until something sets a later stage.
     */
    private MessageProcessingStage stage = MessageProcessingStage.NONE;
    private byte[] payload;
    private Map<String, String> headers;
    private RecordingRequest recordingRequest;
    private TestRun testRun;
    private String inboundMessageId;
    private String irtInsertedEntityId;

    /**
     * Null when the message belongs to a test run rather than a recording request; `getTestRunId`
     * is the mirror case.
     */
    public String getRecordingRequestId() {
        return recordingRequest != null ? recordingRequest.getId() : null;
    }

    @Override
    public String getTestRunId() {
        return testRun != null ? testRun.getId() : null;
    }
}
