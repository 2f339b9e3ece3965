/*
 * Five states one object can hold on one landscape item during a transport.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * State of one object of a transport on one landscape item.
 */
public enum TransportItemStatus {
    NOT_IMPORTED_YET,
    IMPORTED,
    SKIPPED,
    ROLLED_BACK,
    SYNCHRONIZATION_REQUIRED
}
