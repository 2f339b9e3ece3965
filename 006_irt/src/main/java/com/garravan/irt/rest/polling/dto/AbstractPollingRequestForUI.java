package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.WsPollingStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State shared by every polling request shown in the UI: its status and the entity it polls.
 */
@Getter
@AllArgsConstructor
public abstract class AbstractPollingRequestForUI {

    private WsPollingStatus status;
    private boolean ignoreMessagesCache;
    private String reason;
    private boolean finished;
    private String errorMessage;
    private String entityType;
    private String entityId;
}
