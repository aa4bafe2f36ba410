/*
 * Stand-in for the host platform's cache service: a named cache of entities keyed by their @Id
 * field, with a lock per key held by the thread that took it.
 */
package com.pb.spectrum.api.cache;

import java.io.Serializable;

public interface EntityCache<K extends Serializable, V extends Serializable> {

    /**
     * Stores the value under its id, waiting while another thread holds that id's lock.
     */
    void put(V value);

    /**
     * Stores the value under its id and releases the id's lock, which this thread holds.
     */
    void putAndUnlock(V value);

    void unlock(K key);

    /**
     * A copy of the value under the key, or null.
     */
    V get(K key);

    /**
     * Takes the key's lock, waiting for it, and returns a copy of its value, or null.
     */
    V lockAndGet(K key);
}
