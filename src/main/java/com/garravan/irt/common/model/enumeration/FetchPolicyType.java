/*
 * Picks new messages, past messages, or explicitly chosen message groups.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Which messages a recording request picks up.
 */
public enum FetchPolicyType {
    FUTURE_MESSAGES,
    HISTORIC_MESSAGES,
    FETCH_CHOSEN_MESSAGE_GROUPS
}
