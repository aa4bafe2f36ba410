/*
 * Iterates a sequence of map entries and passes each value through a Mask. It yields only entries
 * whose masked value is not null, rebuilt with the original key.
 */
package com.g1.dcg.graph.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

class MaskingEntryIterator<K, V, E> extends AbstractIterable<Map.Entry<K, E>>
{
    private final Iterable<Map.Entry<K, V>> iterable;
    private final Mask<K, V, E> mask;

    private Iterator<Map.Entry<K, V>> iterator;

    MaskingEntryIterator(Iterable<Map.Entry<K, V>> iterable, Mask<K, V, E> mask)
    {
        this.iterable = iterable;
        this.mask = mask;
    }

    @Override
    protected boolean init()
    {
        iterator = iterable.iterator();
        return true;
    }

    @Override
    protected Map.Entry<K, E> getNext()
    {
        while (iterator.hasNext()) {
            Map.Entry<K, V> temp = iterator.next();
            K k = temp.getKey();
            E e = mask.applyMask(k, temp.getValue());
            if (e != null) {
                // A new entry is built for each result, so setting a value on it does not reach
                // the backing map.
                return new AbstractMap.SimpleEntry<K, E>(k, e);
            }
        }
        // Returned once the backing entries are exhausted.
        return null;
    }

    @Override
    public void close()
    {
        CollectionUtils.closeUnchecked(iterable);
    }
}
