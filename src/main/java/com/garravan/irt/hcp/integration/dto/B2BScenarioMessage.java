/*
 * A serializable data holder for one B2B scenario message, with Lombok getters and setters for
 * every field. Its string form leaves out the payload bytes, and the nested type holds the partner
 * and message names that identify the scenario's object.
 */
package com.garravan.irt.hcp.integration.dto;

import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message of a B2B scenario (a business transaction of a trading partner agreement) that passed
 * the Cloud Integration tenant: a recorded message of a recording request, or a result of a test
 * run.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class B2BScenarioMessage implements ReceivedMessage, Serializable {

    private Type type;
    private String recordingRequestId;
    private String testRunId;
    private String inboundMessageId;
    private String groupId;
    private String outboundGroupId;
    private String orderNum;
    private Direction direction;
    /**
     * The stage starts as NONE rather than null, so a new message always has a stage.
     */
    private MessageProcessingStage stage = MessageProcessingStage.NONE;
    private Date remoteProcessingDate;
    private String externalId;
    /**
     * Excluded from toString, so logging a message prints its fields without the raw payload
     * bytes.
     */
    private byte[] payload;
    private B2BScenarioObjectData b2BScenarioObjectData;
    private String irtInsertedEntityId;
    private boolean unexpectedTestRunResult;

    /**
     * What a message of the scenario is known by: the trading partner and the message (document)
     * type it exchanges.
     */
    @Getter
    @Setter
    @ToString
    public static class B2BScenarioObjectData implements Serializable {
        private String partner;
        private String message;
    }
}
