/*
 * Ticket stages; each constant passes its display label to the Lombok-generated constructor, and
 * getName reads it back.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stages of a ticket, in the order a ticket goes through them.
 */
@Getter
@RequiredArgsConstructor
public enum TicketStatus {
    IN_DEVELOPMENT("In development"),
    IN_TRANSPORT("In transport"),
    COMPLETED("Completed"),
    CANCELED("Canceled");

    private final String name;
}
