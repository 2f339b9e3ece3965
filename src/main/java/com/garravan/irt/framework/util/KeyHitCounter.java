/*
 * Keeps a count for each string key in a concurrent map. A key's counter is created on its first
 * increment and removed when a decrement brings it to zero, so absent keys read as zero.
 */
package com.garravan.irt.framework.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Thread-safe, per-key event counter.
 * Counting is not synchronized externally — ConcurrentHashMap handles internal synchronization.
 */
public class KeyHitCounter {

    private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public long incrementAndGet(String key) {
        // compute is atomic per key, so creating and incrementing a counter cannot race with a
        // removal.
        AtomicLong newCounter = counters.compute(key, (k, counter) -> {
            if (counter == null) {
                counter = new AtomicLong();
            }
            counter.incrementAndGet();
            return counter;
        });
        return newCounter.get();
    }

    public void increment(String key) {
        incrementAndGet(key);
    }

    public long decrementAndGet(String key) {
        AtomicLong newCounter = counters.compute(key, (k, counter) -> {
            if (counter == null) {
                return null;
            }
            long now = counter.decrementAndGet();
            // Dropping the entry at zero keeps the map small; decrementing an absent key returns
            // 0, so counts never go negative.
            return now == 0 ? null : counter;
        });
        return newCounter == null ? 0 : newCounter.get();
    }

    public void decrement(String key) {
        decrementAndGet(key);
    }

    public long get(String key) {
        AtomicLong counter = counters.get(key);
        return counter == null ? 0 : counter.get();
    }

    public Map<String, Long> snapshot() {
        // The values are read one entry at a time while other threads may update, so the copy need
        // not match a single instant.
        return counters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get()));
    }
}
