/*
 * The two review outcomes, used to filter a transport's review list.
 */
package com.garravan.irt.common.model.transport;

/**
 * Outcome of one review of a transport.
 */
public enum TransportApprovalStatus {
    APPROVED,
    DECLINED
}
