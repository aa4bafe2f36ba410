package com.g1.dcg.graph.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * Creates an unmodifiable map which uses {@link Mask} to do transformations.
 * It is intended for transformations of values which are light-weight, like casting a value to a supertype
 * where the key stays the same
 *
 */
public class MaskingMap<K, V, E> extends AbstractMap<K, E>
{
    private final Map<K, V> map;
    private final Mask<K, V, E> mask;

    /**
     * @param map source map to obtain {@link Entry}s from
     * @param mask handler to transform the values obtained from the map
     */
    public MaskingMap(Map<K, V> map, Mask<K, V, E> mask)
    {
        this.map = map;
        this.mask = mask;
    }

    @Override
    public int size()
    {
        // Counts by walking all keys through the mask, so it costs a full pass on each call.
        return keySet().size();
    }

    @Override
    public boolean isEmpty()
    {
        return !keySet().iterator().hasNext();
    }

    @Override
    public boolean containsValue(Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(Object key)
    {
        K key1 = (K) key;
        V value = map.get(key1);
        // The mask also sees keys missing from the map, with a null value; it must return null
        // there or absent keys will appear present.
        E e = mask.applyMask(key1, value);
        return e != null;
    }

    @Override
    public E get(Object key)
    {
        K k = (K) key;
        V value = map.get(k);
        E e = mask.applyMask(k, value);
        return e == null ? null : e;
    }

    @Override
    public E put(K key, E value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public E remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Each call builds a fresh FilteringSet, so its cached size is recomputed every time.
     */
    @Override
    public Set<K> keySet()
    {
        Filter<K> keyFilter = k ->
        {
            V v = map.get(k);
            return mask.applyMask(k, v) != null;
        };

        // The filter looks each key up again and reruns the mask.
        return new FilteringSet<>(map.keySet(), keyFilter);
    }

    @Override
    public Collection<E> values()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Map.Entry<K, E>> entrySet()
    {
        return new AbstractSet<Entry<K, E>>()
        {
            @Override
            public Iterator<Entry<K, E>> iterator()
            {
                return new MaskingEntryIterator<>(MaskingMap.this.map.entrySet(), mask).iterator();
            }

            @Override
            public int size()
            {
                return MaskingMap.this.size();
            }
        };
    }
}
