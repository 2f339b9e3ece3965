/*
 * Holds two constants, RESOLVE and CANCEL, with no fields or behavior of their own.
 */
package com.garravan.irt.devops.ticket.dto;

/**
 * A status change that can be requested for a ticket.
 */
public enum TicketTransition {
    RESOLVE,
    CANCEL
}
