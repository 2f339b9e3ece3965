/*
 * Message direction, with a one-character parser keyed on each constant's first letter.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Direction of a message relative to the tested scenario.
 */
public enum Direction {
    INBOUND,
    OUTBOUND;

    /**
     * 'I' or 'i' gives INBOUND, 'O' or 'o' OUTBOUND; anything else is rejected.
     */
    public static Direction fromChar(char directionChar) {
        for (Direction direction : values()) {
            // Compares the upper-cased input with each name's initial; a new constant with the
            // same initial would never be returned.
            if (Character.toUpperCase(directionChar) == direction.name().charAt(0)) {
                return direction;
            }
        }
        throw new IllegalArgumentException("Unknown direction: " + directionChar);
    }
}
