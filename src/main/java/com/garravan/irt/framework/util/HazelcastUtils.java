/*
 * Gives callers a lock-guarded read-modify-write on one key of a Hazelcast IMap. The value handed
 * to the callback is read only after the lock is taken, and the callback gets the map so it can
 * write the new value under that same lock.
 */
package com.garravan.irt.framework.util;

import com.garravan.irt.common.exception.ApplicationException;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Runs work on one entry of a Hazelcast map while holding the cluster-wide lock of its key.
 */
public final class HazelcastUtils {

    private HazelcastUtils() {
    }

    /**
     * Locks the key, waiting at most the given time, then hands the current value (null when the
     * key is absent) and the map to the callback, and unlocks. A wait that times out or is
     * interrupted throws ApplicationException with the matching message.
     */
    public static <K, V> void processSynchronizedCallbackWithHazelcastMap(
        IMap<K, V> map,
        K key,
        BiConsumer<V, IMap<K, V>> callback,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutMessage,
        String interruptedMessage
    ) {
        boolean locked;
        try {
            locked = map.tryLock(key, timeout, timeUnit);
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets code up the stack still see the interruption after
            // the exception is caught.
            Thread.currentThread().interrupt();
            throw new ApplicationException(interruptedMessage, ex);
        }
        if (!locked) {
            throw new ApplicationException(lockTimeoutMessage);
        }
        // The finally block unlocks even when the callback throws. It is reached only after a
        // successful tryLock, so unlock never runs without the lock being held.
        try {
            callback.accept(map.get(key), map);
        } finally {
            map.unlock(key);
        }
    }
}
