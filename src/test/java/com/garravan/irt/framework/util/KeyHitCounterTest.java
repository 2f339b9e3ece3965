/*
 * Exercises KeyHitCounter's per-key counts through both the void and the value-returning increment
 * and decrement forms. It checks that a key whose count falls to zero drops out of the snapshot,
 * that decrementing an absent key stays at zero, and that increments from many threads are all
 * kept. JUnit Jupiter builds a new test instance per method, so each test starts with an empty
 * counter.
 */
package com.garravan.irt.framework.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class KeyHitCounterTest {

    private final KeyHitCounter counter = new KeyHitCounter();

    @Test
    void countsPerKeyAndDropsKeysThatReachZero() {
        counter.increment("a");
        assertThat(counter.incrementAndGet("a")).isEqualTo(2);
        counter.increment("b");

        // "a" went 1, 2, then back to 1 and so stays in the snapshot; "b" went 1 to 0, so it
        // leaves the snapshot while get still reports zero.
        assertThat(counter.decrementAndGet("a")).isEqualTo(1);
        counter.decrement("b");

        assertThat(counter.snapshot()).containsOnlyKeys("a");
        assertThat(counter.get("b")).isZero();
    }

    @Test
    void decrementingAbsentKeyStaysAtZero() {
        assertThat(counter.decrementAndGet("missing")).isZero();
        assertThat(counter.snapshot()).isEmpty();
    }

    @Test
    void concurrentIncrementsAreNotLost() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // 8000 tasks on 8 threads, so any lost update would leave the final count below 8000.
        for (int i = 0; i < 8000; i++) {
            pool.execute(() -> counter.increment("k"));
        }
        // shutdown lets the queued tasks finish, and awaitTermination returning true means they
        // all ran before the count is read.
        pool.shutdown();
        assertThat(pool.awaitTermination(10, TimeUnit.SECONDS)).isTrue();

        assertThat(counter.get("k")).isEqualTo(8000);
    }
}
