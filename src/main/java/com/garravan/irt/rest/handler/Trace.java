/*
 * Immutable error trace carrying id, owning organization, creation time, message and stack trace;
 * the organization id is left out of Jackson JSON output.
 */
package com.garravan.irt.rest.handler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public record Trace(String traceId,
        @JsonIgnore
        String organizationId,
        Date creationDate,
        String message,
        String stackTrace) {
    /**
     * Stamps the creation date with the current time at construction.
     */
    public Trace(String traceId, String organizationId, String message, String stackTrace) {
        this(traceId, organizationId, new Date(), message, stackTrace);
    }

    @JsonIgnore
    public String organizationId() {
        return organizationId;
    }
}
