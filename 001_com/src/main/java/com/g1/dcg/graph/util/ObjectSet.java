/*
 * Wraps a HashSet of objects behind add and contains, and toString reports only its size.
 */
package com.g1.dcg.graph.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple set of objects with a shared, read-only empty instance.
 */
public class ObjectSet
{
    /**
     * Shared instance whose add always throws, so its private set stays empty and contains always
     * returns false.
     */
    public static final ObjectSet EMPTY_SET =
        new ObjectSet()
        {
            @Override
            public boolean add(Object object)
            {
                throw new UnsupportedOperationException();
            }
        };

    private final Set<Object> set = new HashSet<Object>();

    public boolean contains(Object object)
    {
        return set.contains(object);
    }

    public boolean add(Object object)
    {
        return set.add(object);
    }

    @Override
    public String toString()
    {
        return "size=" + set.size();
    }
}
