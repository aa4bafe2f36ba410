/*
 * Holds a property's name and element count, compared on both fields and hashed on the name alone.
 * Serialization uses writeObject and readObject, which must stay in step: each handles a version
 * double, the name, then the count, and reading refuses any version but the one written here.
 */
package com.g1.dcg.graph.metadata.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class <code>GraphPropertyImpl</code> manages the metadata about a property of a node type or
 * relationship label: its name and how many elements hold it.
 */
public class GraphPropertyImpl implements Serializable
{
    private static final long serialVersionUID = 3190224447826390127L;

    /**
     * Written first in every stream; changing it makes streams written earlier unreadable, since
     * readObject accepts only this value.
     */
    private static final double OBJECT_VERSION = 1.0;

    private String name;

    private long count;

    /**
     * The count starts at 0.
     */
    public GraphPropertyImpl( String name )
    {
        this.name = name;
    }

    public GraphPropertyImpl( String name, long count )
    {
        this.name = name;
        this.count = count;
    }

    /**
     * Copies both fields; a null argument throws NullPointerException.
     */
    public GraphPropertyImpl( GraphPropertyImpl graphProperty )
    {
        name = graphProperty.name;
        count = graphProperty.count;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;

        if ( o == null || getClass() != o.getClass() )
            return false;

        GraphPropertyImpl that = ( GraphPropertyImpl )o;
        // Both fields must match, so age(12) and age(13) are unequal.
        return count == that.count && ( name == null ? that.name == null : name.equals( that.name ) );
    }

    @Override
    public int hashCode()
    {
        // Hashing the name alone keeps equal objects at equal hashes, since they share a name;
        // objects differing only in count collide.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString()
    {
        // Renders as "age(12)" for name age and count 12.
        return name + '(' + count + ')';
    }

    /**
     * Stream layout is a version double, the name, then the count. Subclasses write their own
     * fields after these.
     */
    private void readObject( ObjectInputStream objectInputStream ) throws IOException
    {
        // A stream whose version reads 2.0 is refused here, before the name is read.
        double objectVersion = objectInputStream.readDouble();
        if ( objectVersion != OBJECT_VERSION )
            throw new IllegalArgumentException( "Unsupported GraphPropertyImpl version (expected " + OBJECT_VERSION + "): " + objectVersion );

        name = objectInputStream.readUTF();
        count = objectInputStream.readLong();
    }

    private void writeObject( ObjectOutputStream objectOutputStream ) throws IOException
    {
        objectOutputStream.writeDouble( OBJECT_VERSION );
        // writeUTF needs name to be non-null.
        objectOutputStream.writeUTF( name );
        objectOutputStream.writeLong( count );
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public long getCount()
    {
        return count;
    }

    public void setCount( long count )
    {
        this.count = count;
    }
}
