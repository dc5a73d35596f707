/*
 * Keeps a map capped at a fixed number of entries: each put or putAll inserts under a lock, then
 * trims the map by removing entries from the front of its iteration order until the size is back
 * within the cap. Reads, removals and the view accessors take the same lock, and valuesCopy gives
 * a snapshot of the values.
 */
package com.npaw.balancer.models.p2p;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class BoundedHashMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Static, so one lock is shared by every instance; being reentrant, it lets adjust call the
     * locked size and keySet while already holding it.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    private final int maxSize;

    public BoundedHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    private void adjust() {
        try {
            LOCK.lock();
            // With the insertion order that this map keeps, the oldest inserted key goes first:
            // with a cap of 2, putting a, b and c gives size 3, so a is removed and b and c
            // remain.
            while (maxSize < size()) {
                Iterator<K> iterator = keySet().iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public V get(Object key) {
        try {
            LOCK.lock();
            return super.get(key);
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public int size() {
        try {
            LOCK.lock();
            return super.size();
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            LOCK.lock();
            return super.isEmpty();
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public V put(K key, V value) {
        V previous;
        try {
            LOCK.lock();
            previous = super.put(key, value);
        }
        finally {
            LOCK.unlock();
        }
        adjust();
        return previous;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        try {
            LOCK.lock();
            super.putAll(m);
        }
        finally {
            LOCK.unlock();
        }
        adjust();
    }

    @Override
    public V remove(Object key) {
        try {
            LOCK.lock();
            return super.remove(key);
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public Set<K> keySet() {
        try {
            LOCK.lock();
            return super.keySet();
        }
        finally {
            LOCK.unlock();
        }
    }

    @Override
    public Collection<V> values() {
        try {
            LOCK.lock();
            return super.values();
        }
        finally {
            LOCK.unlock();
        }
    }

    public Set<V> valuesCopy() {
        try {
            LOCK.lock();
            // Copies under the lock so that callers can iterate without holding it; values that
            // are equal collapse into one element of the set.
            return new HashSet<>(super.values());
        }
        finally {
            LOCK.unlock();
        }
    }
}
