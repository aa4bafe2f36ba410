/*
 * Abstract serializable base that keeps a map of named, counted properties plus an optional map of
 * extra data items. Properties are looked up and added by name, so each name maps to at most one
 * GraphPropertyImpl. setValues merges counts from another element, and getPropertiesList exports
 * name and count snapshots as GraphProperty objects. Serialization writes a version number before
 * the two maps, and reading accepts both version 1.1 streams and older 1.0 streams that carry no
 * extra data.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.GraphProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for elements which hold unique properties.
 */
public abstract class PropertiesElementImpl implements Serializable
{
    private static final long serialVersionUID = 435413623127080263L;

    /**
     * Written first on serialization; readObject also accepts 1.0, which lacks the extra data map.
     */
    private static final double OBJECT_VERSION = 1.1;

    private Map<String,GraphPropertyImpl> properties;

    /**
     * May be null, because the no-argument constructor leaves it unset; putExtraDataItem creates
     * it on first use.
     */
    private Map<String,Object> extraData;

    @SuppressWarnings("unused")
    PropertiesElementImpl( ) {
        properties = new HashMap<String,GraphPropertyImpl>();
    }

    PropertiesElementImpl( Map<String,GraphPropertyImpl> properties, Map<String,Object> extraData )
    {
        this.properties = properties;
        this.extraData = extraData;
    }

    public abstract String getType();

    /**
     * Builds new GraphProperty objects from each entry's name and count, so changes to the
     * returned list do not touch the stored properties; the order follows the HashMap and is
     * unspecified.
     */
    ArrayList<GraphProperty> getPropertiesList()
    {
        ArrayList<GraphProperty> newProperties = new ArrayList<GraphProperty>( properties.size() );

        for ( GraphPropertyImpl graphProperty : properties.values() )
            newProperties.add(new GraphProperty(graphProperty.getName(), graphProperty.getCount()) );

        return newProperties;
    }

    private GraphPropertyImpl getOrCreateProperty( String property )
    {
        GraphPropertyImpl graphProperty = getProperty( property );
        if ( graphProperty == null )
            graphProperty = createProperty( property );
        return graphProperty;
    }

    public boolean hasProperty( String property )
    {
        return properties.containsKey( property );
    }

    private GraphPropertyImpl getProperty( String property )
    {
        return properties.get( property );
    }

    /**
     * Registers the new property under its own name, so later lookups find this same instance.
     */
    private GraphPropertyImpl createProperty( String property )
    {
        GraphPropertyImpl graphProperty = new GraphPropertyImpl( property );
        properties.put( property, graphProperty );
        return graphProperty;
    }

    /**
     * Replaces any existing entry for the name with a fresh property holding the given count.
     */
    public void setProperty( String property, long count )
    {
        properties.put( property, new GraphPropertyImpl( property, count ) );
    }

    public void putExtraDataItem( String key, Object value )
    {
        if ( extraData == null )
            extraData = new HashMap<String,Object>();
        extraData.put( key, value );
    }

    /**
     * Copies counts into matching properties and creates any that are missing, but never copies
     * the other element's extra data. Properties absent from the other element keep their counts,
     * so {a:1,b:2} merged with {b:5,c:3} gives {a:1,b:5,c:3}.
     */
    void setValues( PropertiesElementImpl newProperties )
    {
        for ( Map.Entry<String,GraphPropertyImpl> newPropertyEntry : newProperties.properties.entrySet() )
        {
            GraphPropertyImpl graphProperty = getOrCreateProperty( newPropertyEntry.getKey() );
            graphProperty.setCount( newPropertyEntry.getValue().getCount() );
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;

        if ( o == null || getClass() != o.getClass() )
            return false;

        PropertiesElementImpl that = ( PropertiesElementImpl )o;
        // Compares both maps with null checks; the runtime classes were already checked to match.
        return ( properties == null ? that.properties == null : properties.equals( that.properties ) ) && (extraData==null ? that.extraData==null : extraData.equals(that.extraData) );
    }

    private void readObject( ObjectInputStream objectInputStream ) throws IOException, ClassNotFoundException
    {
        double objectVersion = objectInputStream.readDouble();
        // Exact double comparison holds here because writeObject writes the same literal constant
        // that is checked.
        if ( objectVersion != OBJECT_VERSION && objectVersion != 1.0 )
            throw new IllegalArgumentException( "Unsupported PropertiesElementImpl version (expected "+ OBJECT_VERSION +"): " + objectVersion );

        properties = ( Map<String,GraphPropertyImpl> )objectInputStream.readObject();

        // Version 1.0 streams end after the properties map, so reading another object would fail.
        if ( objectVersion == 1.0 ) {
            extraData = null;
        }
        else{
            extraData = ( Map<String,Object> )objectInputStream.readObject();
        }
    }

    private void writeObject( ObjectOutputStream objectOutputStream ) throws IOException
    {
        objectOutputStream.writeDouble( OBJECT_VERSION );
        // The order must match readObject: version, then properties, then extra data.
        objectOutputStream.writeObject( properties );
        objectOutputStream.writeObject( extraData  );
    }

    public Map<String,GraphPropertyImpl> getProperties()
    {
        return properties;
    }

    public void setProperties( Map<String,GraphPropertyImpl> properties )
    {
        this.properties = properties;
    }

    public Map<String,Object> getExtraData()
    {
        return extraData;
    }

    public void setExtraData( Map<String,Object> extraData )
    {
        this.extraData = extraData;
    }
}
