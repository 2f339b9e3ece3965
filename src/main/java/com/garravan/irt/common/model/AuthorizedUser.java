/*
 * Three read-only values identify the actor, with no state or call order imposed on
 * implementations.
 */
package com.garravan.irt.common.model;

/**
 * Whoever is acting: a user of the organization or a technical (OAuth client) user.
 */
public interface AuthorizedUser {

    String getName();

    String getOrganizationId();

    /**
     * Stable id stored in createdBy-like fields; getName is only for display.
     */
    String getTechnicalId();
}
