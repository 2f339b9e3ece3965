/*
 * Two constants with no fields or behaviour of their own.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.dto;

/**
 * What a router of a converted scenario decides on: the receiver or the receiver interface.
 */
public enum SplitType {
    RECEIVER,
    INTERFACE
}
