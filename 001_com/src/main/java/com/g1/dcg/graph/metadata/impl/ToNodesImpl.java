/*
 * Counts edges leading from one node to each target node type, keyed by the target type name.
 * addNodeType increments a count that starts at zero for unseen types, and setValues overwrites
 * counts from another instance. Serialization writes a version number ahead of the map, and
 * reading rejects any version other than 1.0.
 */
package com.g1.dcg.graph.metadata.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class <code>ToNodesImpl</code> keeps a map used to count the number of edges to a particular node type from the 'from' node.
 */
public class ToNodesImpl implements Serializable
{
    private static final long serialVersionUID = 1742884561119863519L;

    private static final double OBJECT_VERSION = 1.0;

    private Map<String,Long> countMap;

    public ToNodesImpl()
    {
        countMap = new HashMap<String,Long>();
    }

    public ToNodesImpl( ToNodesImpl toNodesImpl )
    {
        // Copies the map entries, so later increments on either instance do not affect the other.
        countMap = new HashMap<String,Long>( toNodesImpl.countMap );
    }

    /**
     * Increments the edge count for a particular node type.
     *
     * @param toType node type.
     */
    public void addNodeType( String toType )
    {
        // Absent types read as 0, so the first call for a type stores 1 and a third call stores 3.
        final Long count = getOrCreateCount( toType );
        countMap.put( toType, count + 1L );
    }

    /**
     * Returns the live entry view of the map rather than a snapshot, so later changes to the map
     * appear in it.
     */
    Collection<Map.Entry<String,Long>> getToNodeCounts()
    {
        return countMap.entrySet();
    }

    private Long getOrCreateCount( String toType )
    {
        Long count = countMap.get( toType );
        return count == null ? 0L : count;
    }

    /**
     * Sets counts from another <code>ToNodesImpl</code> instance.
     *
     * @param newValues from which to take counts.
     */
    void setValues( ToNodesImpl newValues )
    {
        // Overwrites counts for the types the other instance has instead of adding them together;
        // types found only in this instance keep their counts.
        for ( Map.Entry<String,Long> newCountEntry : newValues.countMap.entrySet() )
        {
            final String toType = newCountEntry.getKey();
            countMap.put( toType, newCountEntry.getValue() );
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;

        if ( o == null || getClass() != o.getClass() )
            return false;

        ToNodesImpl toNodes = ( ToNodesImpl )o;
        return countMap == null ? toNodes.countMap == null : countMap.equals( toNodes.countMap );

    }

    @Override
    public String toString()
    {
        return countMap.toString();
    }

    private void readObject( ObjectInputStream objectInputStream ) throws IOException, ClassNotFoundException
    {
        double objectVersion = objectInputStream.readDouble();
        if ( objectVersion != OBJECT_VERSION )
            throw new IllegalArgumentException( "Unsupported ToNodesImpl version (expected " + OBJECT_VERSION + "): " + objectVersion );

        // Must read in the same order writeObject wrote: the version, then the map.
        countMap = ( Map<String,Long> )objectInputStream.readObject();
    }

    private void writeObject( ObjectOutputStream objectOutputStream ) throws IOException
    {
        objectOutputStream.writeDouble( OBJECT_VERSION );
        objectOutputStream.writeObject( countMap );
    }

    public Map<String,Long> getCountMap()
    {
        return countMap;
    }

    public void setCountMap( Map<String,Long> countMap )
    {
        this.countMap = countMap;
    }
}
