/*
 * The states that approval of one target landscape item can be in.
 */
package com.garravan.irt.common.model.transport;

/**
 * Approval state of a transport on one target landscape item.
 */
public enum LandscapeItemStatus {
    WAITING_FOR_APPROVAL,
    DECLINED,
    IN_PROGRESS
}
