/*
 * Runs a function repeatedly on the calling thread, sleeping a fixed period between calls, until
 * its result meets the end condition or the timeout passes, then returns that result with the
 * elapsed time and a timed-out flag.
 */
package com.garravan.irt.common.util.retry;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryUtils {

    //common implementation of periodic execution until the end condition is met or the timeout is exceeded
    public static <T> RetryResult<T> executeInCurrentThreadPeriodically(Function<RetryTaskProgress, T> function,
                                                                        Predicate<T> endCondition,
                                                                        long initialWaitPeriod,
                                                                        long period,
                                                                        long timeout,
                                                                        TimeUnit timeUnit) {
        try {
            // Timing starts before the initial wait, so that wait counts toward the timeout.
            long retryStartTimestamp = System.currentTimeMillis();
            long timeoutInMills = timeUnit.toMillis(timeout);
            if (initialWaitPeriod > 0) {
                Thread.sleep(timeUnit.toMillis(initialWaitPeriod));
            }
            T completionResult = null;
            do {
                long timePassedInRetry = System.currentTimeMillis() - retryStartTimestamp;
                // Checked before each call, so a timeout returns the previous result, or null if
                // none ran; e.g. initial wait 12 s with timeout 10 s makes no call.
                if (timePassedInRetry >= timeoutInMills) {
                    return new RetryResult<>(completionResult, timePassedInRetry, true);
                }
                completionResult = function.apply(new RetryTaskProgress(timePassedInRetry));
                if (endCondition.test(completionResult)) {
                    return new RetryResult<>(completionResult, timePassedInRetry, false);
                }
                // Reached only after a failed end-condition test.
                Thread.sleep(timeUnit.toMillis(period)); //NOSONAR
            } while (true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted exception occurred during periodical execution of provided function", e);
        }
    }
}
