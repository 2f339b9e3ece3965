/*
 * Five fixed windows, declared from one minute up to one month.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Time window, ending now, of the message processing logs a message monitor filter shows.
 */
public enum MessageMonitorFilterPeriod {
    PAST_MINUTE,
    PAST_HOUR,
    PAST_24_HOURS,
    PAST_WEEK,
    PAST_MONTH
}
