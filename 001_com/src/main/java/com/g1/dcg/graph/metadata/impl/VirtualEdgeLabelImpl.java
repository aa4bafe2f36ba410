/*
 * Keeps an edge label's regular data together with a map of "virtual" properties, each stored
 * under its name with its value as a string. setVirtualProperty fills the map, creating it on
 * first use, and asEdgeLabel copies the counts, properties, node types, extra data and the map's
 * entries into a new VirtualEdgeLabel. Custom serialization writes a version number and then the
 * map, and reading rejects any other version. Equality also requires the superclass check to pass,
 * and it compares count, label and the to-nodes map, but never the virtual settings.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphVirtualProperty;
import com.g1.dcg.graph.metadata.VirtualEdgeLabel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VirtualEdgeLabelImpl extends EdgeLabelImpl {
    private static final long serialVersionUID = 7047167470107011662L;

    /**
     * writeObject puts this value first in the stream and readObject throws unless it reads back
     * exactly this value, so changing it makes previously written objects unreadable.
     */
    private final static double OBJECT_VERSION = 1.1;

    /**
     * Keyed by property name. A second put for the same name replaces the earlier entry.
     */
    public Map<String, GraphVirtualPropertyImpl> virtualSettings;

    public VirtualEdgeLabelImpl(String label) {
        super(label);
        this.virtualSettings = new HashMap<String, GraphVirtualPropertyImpl>();
    }

    public VirtualEdgeLabelImpl(String label, long count, Map<String, ToNodesImpl> toNodesMap,
            Map<String, GraphPropertyImpl> properties, Map<String, Object> extraData,
            Map<String, GraphVirtualPropertyImpl> virtualProperties) {
        super(label, count, toNodesMap, properties, extraData);
        this.virtualSettings = virtualProperties;
    }

    /**
     * The map is shared with the source rather than copied, so a later setVirtualProperty on
     * either object is seen by both.
     */
    public VirtualEdgeLabelImpl(VirtualEdgeLabelImpl virtualEdgeLabelImpl) {
        super(virtualEdgeLabelImpl);
        this.virtualSettings = virtualEdgeLabelImpl.virtualSettings;
    }

    @Override
    public EdgeLabel asEdgeLabel() {
        return new VirtualEdgeLabel(getCount(), getLabel(), getPropertiesList(), getRelationshipNodesTypes(), getExtraData(), getVirtualProperties());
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

        VirtualEdgeLabelImpl edgeLabel = (VirtualEdgeLabelImpl) o;

        // virtualSettings takes no part here, so two labels differing only in virtual properties
        // compare equal.
        return getCount() == edgeLabel.getCount()
                && (getLabel() == null ? edgeLabel.getLabel() == null : getLabel().equals(edgeLabel.getLabel()))
                && (getToNodesMap() == null ? edgeLabel.getToNodesMap() == null : getToNodesMap().equals(edgeLabel.getToNodesMap()));
    }

    @Override
    public String toString() {
        return "☆" + super.toString();
    }

    public void setVirtualProperty(String property, Object value) {
        if (virtualSettings == null) {
            virtualSettings = new HashMap<String, GraphVirtualPropertyImpl>();
        }
        // value must be non-null because only its toString() result is stored.
        virtualSettings.put(property, new GraphVirtualPropertyImpl(property, value.toString()));
    }

    private ArrayList<GraphVirtualProperty> getVirtualProperties() {
        // Entries come out in HashMap iteration order, not in the order they were set.
        ArrayList<GraphVirtualProperty> newProperties = new ArrayList<>(virtualSettings.size());
        for (GraphVirtualPropertyImpl graphProperty : virtualSettings.values()) {
            newProperties.add(new GraphVirtualProperty(graphProperty.getName(), graphProperty.value));
        }
        return newProperties;
    }

    // custom object serialization
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        double objectVersion = ois.readDouble();

        // Exact double comparison: 1.1 is written and read back as the same bits, so only a stream
        // of another version fails.
        if (objectVersion != OBJECT_VERSION) {
            throw new IllegalArgumentException("Unsupported NodeTypeImpl version (expected " + OBJECT_VERSION + "): "
                    + objectVersion);
        }

        // The cast is unchecked, so a map with other element types would fail only when its
        // entries are used.
        virtualSettings = (Map<String, GraphVirtualPropertyImpl>) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {

        oos.writeDouble(OBJECT_VERSION);

        oos.writeObject(virtualSettings);
    }
}
