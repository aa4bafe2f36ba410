/*
 * Keeps a node type's regular data together with an optional map of "virtual" properties stored as
 * name to string value. The single-argument constructor leaves the map null; setVirtualProperty
 * creates it on first use, and getVirtualProperties returns an empty list while it is still null.
 * asNodeType copies everything into a new VirtualNodeType. Custom serialization writes a version
 * number and then the map, and reading rejects any other version. Equality requires the superclass
 * check to pass and then compares count and type, never the virtual settings.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.GraphVirtualProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.VirtualNodeType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VirtualNodeTypeImpl extends NodeTypeImpl {
    private static final long serialVersionUID = 5231816068782104615L;

    /**
     * writeObject puts this first and readObject throws unless the stream holds exactly this
     * value.
     */
    private final static double OBJECT_VERSION = 1.0;

    /**
     * Null until setVirtualProperty, setVirtualSettings or a constructor that takes a map supplies
     * one.
     */
    private Map<String, GraphVirtualPropertyImpl> virtualSettings;

    public VirtualNodeTypeImpl(String type) {
        super(type);
    }

    public VirtualNodeTypeImpl(VirtualNodeTypeImpl nodeTypeImpl) {
        super(nodeTypeImpl);
        // The copy shares the source's map instance, so once the map exists, changes through
        // either object show in both.
        this.virtualSettings = nodeTypeImpl.virtualSettings;
    }

    public VirtualNodeTypeImpl(String type, long count, Map<String, GraphPropertyImpl> properties,
            Map<String, Object> extraData, Map<String, GraphVirtualPropertyImpl> virtualSettings) {
        super(type, count, properties, extraData);
        this.virtualSettings = virtualSettings;
    }

    @Override
    public String toString() {
        return "☆" + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        VirtualNodeTypeImpl nodeType = (VirtualNodeTypeImpl) o;

        // Virtual settings are ignored, so node types differing only in them compare equal.
        return getCount() == nodeType.getCount()
                && (getType() == null ? nodeType.getType() == null : getType().equals(nodeType.getType()));
    }

    @Override
    public NodeType asNodeType() {
        return new VirtualNodeType(getCount(), getType(), getPropertiesList(), getExtraData(), getVirtualProperties());
    }

    /**
     * Capacity is taken from the regular properties only as a sizing hint. Returns an empty
     * list if virtualSettings is still null, as after the single-argument constructor.
     */
    private ArrayList<GraphVirtualProperty> getVirtualProperties() {
        ArrayList<GraphVirtualProperty> newProperties = new ArrayList<>(getProperties().size());
        if (virtualSettings == null) {
            return newProperties;
        }
        for (GraphVirtualPropertyImpl graphProperty : virtualSettings.values()) {
            newProperties.add(new GraphVirtualProperty(graphProperty.getName(), graphProperty.value));
        }
        return newProperties;
    }

    public void setVirtualProperty(String key, Object value) {
        if (virtualSettings == null){
            virtualSettings = new HashMap<String, GraphVirtualPropertyImpl>();
        }
        // value must be non-null since its toString() is what gets stored, and a repeated key
        // overwrites the earlier value.
        virtualSettings.put(key, new GraphVirtualPropertyImpl(key, value.toString()));
    }

    // custom object serialization
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        double objectVersion = ois.readDouble();

        if (objectVersion != OBJECT_VERSION) {
            throw new IllegalArgumentException("Unsupported NodeTypeImpl version (expected " + OBJECT_VERSION + "): "
                    + objectVersion);
        }

        // Unchecked cast; the map may be null if it was null when written.
        this.virtualSettings = (Map<String, GraphVirtualPropertyImpl>) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {

        oos.writeDouble(OBJECT_VERSION);

        oos.writeObject(virtualSettings);
    }

    /**
     * Returns the live map (or null), so callers' edits change this object directly.
     */
    public Map<String, GraphVirtualPropertyImpl> getVirtualSettings() {
        return virtualSettings;
    }

    public void setVirtualSettings(Map<String, GraphVirtualPropertyImpl> virtualSettings) {
        this.virtualSettings = virtualSettings;
    }
}
