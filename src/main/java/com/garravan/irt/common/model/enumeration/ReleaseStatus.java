/*
 * Two states, with DRAFT declared before RELEASED.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Lifecycle of a release: a new release is a DRAFT until it is released.
 */
public enum ReleaseStatus {
    DRAFT,
    RELEASED
}
