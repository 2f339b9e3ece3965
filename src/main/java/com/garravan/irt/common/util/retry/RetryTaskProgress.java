package com.garravan.irt.common.util.retry;

// 'task progress' - time in milliseconds passed since the retries started
public record RetryTaskProgress(long elapsedTimeMillis) {

}
