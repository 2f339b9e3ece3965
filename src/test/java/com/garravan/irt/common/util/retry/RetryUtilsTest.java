/*
 * Checks the periodic executor that calls a function in the current thread after an initial wait
 * and repeats it at a fixed period until the end condition accepts the result or the timeout
 * passes. The result record carries the last value, whether the timeout was hit and the elapsed
 * time.
 */
package com.garravan.irt.common.util.retry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryUtilsTest {

    @Test
    void repeatsUntilEndConditionHolds() {
        AtomicInteger calls = new AtomicInteger();

        // With no initial wait and a 1 ms period the counter reaches 3 well inside the 5000 ms
        // timeout.
        RetryResult<Integer> result = RetryUtils.executeInCurrentThreadPeriodically(
            progress -> calls.incrementAndGet(), value -> value == 3, 0, 1, 5000, TimeUnit.MILLISECONDS);

        assertThat(result.result()).isEqualTo(3);
        assertThat(result.timeoutExceeded()).isFalse();
    }

    @Test
    void stopsWithLastResultWhenTimeoutIsReached() {
        RetryResult<String> result = RetryUtils.executeInCurrentThreadPeriodically(
            progress -> "pending", value -> false, 0, 10, 50, TimeUnit.MILLISECONDS);

        assertThat(result.result()).isEqualTo("pending");
        assertThat(result.timeoutExceeded()).isTrue();
        assertThat(result.timePassedMillis()).isGreaterThanOrEqualTo(50);
    }

    @Test
    void initialWaitCountsTowardTimeoutSoFunctionNeverRuns() {
        // The 30 ms initial wait alone exceeds the 20 ms timeout, so the result stays null.
        RetryResult<String> result = RetryUtils.executeInCurrentThreadPeriodically(
            progress -> "ran", value -> true, 30, 1, 20, TimeUnit.MILLISECONDS);

        assertThat(result.result()).isNull();
        assertThat(result.timeoutExceeded()).isTrue();
    }

    @Test
    void interruptionIsRethrownAndFlagRestored() {
        // With the interrupt flag already set the initial wait fails at once; the
        // InterruptedException comes back wrapped and the flag is set again, which
        // Thread.interrupted checks and clears.
        Thread.currentThread().interrupt();

        assertThatThrownBy(() -> RetryUtils.executeInCurrentThreadPeriodically(progress -> 1, value -> false, 10, 1, 100, TimeUnit.MILLISECONDS))
            .isInstanceOf(IllegalStateException.class)
            .hasCauseInstanceOf(InterruptedException.class);
        assertThat(Thread.interrupted()).isTrue();
    }
}
