package com.garravan.irt.common.util.retry;

/**
 * What a periodic execution ended with: the last result, the time spent and whether it stopped on
 * the timeout.
 */
public record RetryResult<T>(T result, long timePassedMillis, boolean timeoutExceeded) {
}
