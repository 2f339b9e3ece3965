/*
 * Holds the status fields common to every UI polling view; the transformer sets them through its
 * subclasses' builders. entityType holds an EntityType name, for example AGENT for agent views,
 * and entityId holds the polled entity's id.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.WsPollingStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * State shared by every polling request shown in the UI: its status and the entity it polls.
 * Subclasses build it through their constructor or, for the run views, through @SuperBuilder.
 */
@Getter
@SuperBuilder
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
