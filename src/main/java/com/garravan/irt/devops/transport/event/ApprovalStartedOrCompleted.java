package com.garravan.irt.devops.transport.event;

import com.garravan.irt.common.model.transport.Transport;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Event carrying a transport that now waits for approval or whose approval was decided; triggers
 * the approval emails.
 */
@AllArgsConstructor
@Getter
@ToString
public class ApprovalStartedOrCompleted {
    private final Transport transport;
}
