/*
 * Extends a counted graph property with a value type name and an optional index type. Two
 * constructors leave the index type null, one sets it, and the copy constructor copies both fields
 * after the parent's copy. Custom serialization writes only this class's fields after a version
 * number. Version 1.1 adds an index type byte, while older 1.0 data has none and is read as EXACT.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.PropertyIndexType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class <code>TypedGraphPropertyImpl</code> manages the metadata about a graph (node or edge) property including its name and type.
 */
public class TypedGraphPropertyImpl extends GraphPropertyImpl
{
    private static final long serialVersionUID = 504834318493176945L;

    private static final double OBJECT_VERSION = 1.1;

    private String type;

    private PropertyIndexType indexType;

    public TypedGraphPropertyImpl( String name, String type )
    {
        super( name );
        this.type = type;
    }

    public TypedGraphPropertyImpl( String name, String type, long count )
    {
        super( name, count );
        this.type = type;
    }

    public TypedGraphPropertyImpl( String name, String type, PropertyIndexType indexType, long count )
    {
        super( name, count );
        this.type = type;
        this.indexType = indexType;
    }

    public TypedGraphPropertyImpl( TypedGraphPropertyImpl typedGraphProperty )
    {
        super( typedGraphProperty );
        type = typedGraphProperty.type;
        indexType = typedGraphProperty.indexType;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;

        if ( o == null || getClass() != o.getClass() )
            return false;

        if ( !super.equals( o ) )
            return false;

        TypedGraphPropertyImpl that = ( TypedGraphPropertyImpl )o;
        // Enum constants are singletons, so an identity comparison of the index type is enough.
        return indexType == that.indexType && ( type == null ? that.type == null : type.equals( that.type ) );

    }

    @Override
    public String toString()
    {
        // Prints name:type(count):indexType, for example "age:int(4):null" when no index type is
        // set.
        return getName() + ':' + type + '(' + getCount() + ')' + ':' + indexType;
    }

    private void readObject( ObjectInputStream objectInputStream ) throws IOException
    {
        double objectVersion = objectInputStream.readDouble();
        if ( objectVersion != OBJECT_VERSION && objectVersion != 1.0 )
            throw new IllegalArgumentException( "Unsupported TypedGraphPropertyImpl version (expected "+OBJECT_VERSION+"): " + objectVersion );

        type = objectInputStream.readUTF();

        if ( objectVersion == 1.0 ) {
            indexType = PropertyIndexType.EXACT;
        }
        else{
            // A byte of zero stands for no index type; any other value is used as an index into
            // PropertyIndexType.values().
            final byte indexTypeByte = objectInputStream.readByte();
            indexType = indexTypeByte == 0 ? null : PropertyIndexType.values()[ indexTypeByte ];
        }
    }

    private void writeObject( ObjectOutputStream objectOutputStream ) throws IOException
    {
        objectOutputStream.writeDouble( OBJECT_VERSION );
        objectOutputStream.writeUTF( type );
        // Writes zero for a null index type, which readObject turns back into null.
        objectOutputStream.writeByte( indexType == null ? 0 : indexType.ordinalAsByte() );
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public PropertyIndexType getIndexType()
    {
        return indexType;
    }

    public void setIndexType( PropertyIndexType indexType )
    {
        this.indexType = indexType;
    }
}
