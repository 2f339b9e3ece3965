/*
 * Serializable top of the polling hierarchy. This request holds agent requests. Each agent request
 * names integration object requests by id, and those hold the entity requests. It also carries the
 * organization, creator, creation date, cache and debug flags, and the same status, reason,
 * finished and error fields as its children.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One polling run started by a user or job; it holds one polling request per agent. Kept in the
 * Hazelcast map "globalPollingRequests" under its pollingRequestId.
 */
@Getter
@Setter
@ToString
public class GlobalPollingRequest implements Serializable {

    private String pollingRequestId;
    private String organizationId;
    private String createdBy;
    private Date creationDate;
    private boolean ignoreMessagesCache;
    private boolean debugMode;
    private List<AgentPollingRequest> agentPollingRequests = new ArrayList<>();
    /**
     * Ids of earlier, still running global requests that already poll some of the entities of
     * this one; those entities are skipped here.
     */
    private List<String> coveringGlobalPollingRequestIds = new ArrayList<>();
    private WsPollingStatus status;
    private String reason;
    private boolean finished;
    private String errorMessage;
}
