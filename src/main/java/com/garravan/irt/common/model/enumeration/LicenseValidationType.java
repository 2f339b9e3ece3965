/*
 * Lists license validation kinds and derives the standard kind from a ticket type.
 */
package com.garravan.irt.common.model.enumeration;

public enum LicenseValidationType {
    STANDARD_DEVELOPMENT,
    STANDARD_MIGRATION,
    PI_TO_CPI_MIGRATION,
    PI_TO_CPI_MIGRATION_B2B_PROFILE;

    public static LicenseValidationType fromTicketType(TicketType ticketType) {
        if (ticketType == TicketType.DEVELOPMENT) {
            return STANDARD_DEVELOPMENT;
        } else if (ticketType == TicketType.MIGRATION) {
            return STANDARD_MIGRATION;
        } else {
            // Any other ticket type, or null, has no standard kind here, so callers must handle
            // null.
            return null;
        }
    }
}
