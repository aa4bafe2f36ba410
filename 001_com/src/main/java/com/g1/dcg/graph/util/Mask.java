package com.g1.dcg.graph.util;

/**
 * A null return from applyMask is how an entry is hidden from every view.
 */
public interface Mask<K, V, E>
{
    /**
     * Converts the given value into the mask's type.
     * Return null if the value should be excluded.
     *
     * @param key the key for which the transformation is to be performed
     * @param value the value to be transformed
     */
    E applyMask(K key, V value);
}
