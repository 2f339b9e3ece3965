/*
 * Serializable value holder whose Lombok equals and hashCode cover all five fields, so removing an
 * entry by equality needs the polling request id and the resending flag to match as well, not just
 * the ids.
 */
package com.garravan.irt.common.model.testcaserunning;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An inbound message of a test run that an agent is sending right now (kept in a Hazelcast map
 * per agent, removed again by equality).
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class SendMessageData implements Serializable {

    private String testRunId;
    private String groupId;
    private String inboundMessageId;
    private String automaticMessagePollingRequestId;
    private boolean resending;
}
