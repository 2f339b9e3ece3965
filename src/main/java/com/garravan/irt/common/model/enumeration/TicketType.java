/*
 * The two ticket kinds; each carries a display label that the Lombok-generated constructor stores
 * and getName returns.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * DEVELOPMENT tickets move objects along a target landscape, MIGRATION tickets along a migration
 * landscape.
 */
@Getter
@RequiredArgsConstructor
public enum TicketType {
    DEVELOPMENT("Development"),
    MIGRATION("Migration");

    private final String name;
}
