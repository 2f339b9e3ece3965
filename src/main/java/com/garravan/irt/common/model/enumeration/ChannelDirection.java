/*
 * A two-valued side marker: a channel is either SENDER or RECEIVER.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Side of a PI communication channel.
 */
public enum ChannelDirection {
    SENDER,
    RECEIVER
}
