/*
 * Serializes work per string key inside one JVM. lock first registers the caller as a user of the
 * key's entry and then blocks on that entry's ReentrantLock. unlock releases the lock, then lowers
 * the user count, and removes the entry when the count reaches zero. The same thread must pair
 * each lock with one unlock.
 */
package com.garravan.irt.common.util.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per key, within this JVM. A key's lock exists only while some thread holds or
 * waits for it, so keys do not pile up.
 */
public class Locker {

    private final ConcurrentMap<String, KeyLock> locks = new ConcurrentHashMap<>();

    public void lock(String key) {
        // The user count is raised inside compute, so this step is atomic with unlock's decrement;
        // an entry is never dropped while a thread is about to block on it.
        KeyLock keyLock = locks.compute(key, (k, existing) -> {
            KeyLock result = existing != null ? existing : new KeyLock();
            result.users++;
            return result;
        });
        // Blocks outside compute, so a thread waiting here does not hold up map updates for the
        // key.
        keyLock.lock.lock();
    }

    /**
     * Must be called by the thread that locked the key; otherwise IllegalMonitorStateException.
     */
    public void unlock(String key) {
        KeyLock keyLock = locks.get(key);
        if (keyLock == null) {
            throw new IllegalMonitorStateException("Key is not locked: " + key);
        }
        keyLock.lock.unlock();
        // Returning null from computeIfPresent removes the entry. Example: two threads lock "a",
        // so users is 2; the first unlock leaves 1 and keeps the entry, and the second unlock
        // removes it.
        locks.computeIfPresent(key, (k, existing) -> --existing.users == 0 ? null : existing);
    }

    private static class KeyLock {

        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }
}
