/*
 * Serializable graph statistics for the v12_1 upgrade path: node and edge totals, plus maps of
 * node types, edge labels and typed node and edge properties, keyed by name. Stores change the
 * public maps directly or through the package-level getOrCreate methods. Those methods create
 * entries on demand, promote plain types and labels to virtual ones, and pin a property's value
 * type once it is known. getDetailedMetadata copies the state into GraphMetadata objects for
 * callers. Custom writeObject/readObject put a version number first and accept streams of versions
 * 1.0, 1.1 and 1.2.
 */
package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GraphMetadataImpl12_1 implements Serializable, GraphSchema12_1 {

    private static final long serialVersionUID = -7958343176479040232L;

    private static final double OBJECT_VERSION = 1.2;

    /**
     * Wall-clock start in milliseconds. It is restored as Long.MIN_VALUE from version 1.0 streams,
     * which do not carry it.
     */
    public long startTimestamp = new Date().getTime();
    /**
     * A System.nanoTime reading is only meaningful next to other nanoTime readings in the same
     * JVM. Version 1.0 and 1.1 streams restore it as 0.
     */
    public long startTimestampNanos = System.nanoTime();

    public long nodeCount;
    public long edgeCount;

    public Map<String, TypedGraphPropertyImpl> nodeProperties = new HashMap<String, TypedGraphPropertyImpl>();
    public Map<String, TypedGraphPropertyImpl> edgeProperties = new HashMap<String, TypedGraphPropertyImpl>();

    /**
     * getOrCreateNodeType may replace a value with a virtual copy, and the old object then leaves
     * the map. A reference held across that call can therefore go stale; edgeLabels behaves the
     * same way.
     */
    public Map<String, NodeTypeImpl> nodeTypes = new HashMap<String, NodeTypeImpl>();
    public Map<String, EdgeLabelImpl> edgeLabels = new HashMap<String, EdgeLabelImpl>();

    public String graphName;

    GraphMetadataImpl12_1(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Builds a new GraphMetadata from the two counts and list copies of the four maps' values.
     * Node types and edge labels are converted through each entry's asNodeType/asEdgeLabel.
     */
    public GraphMetadata getDetailedMetadata() {
        GraphMetadata graphMetadata = new GraphMetadata();
        graphMetadata.setNodeCount(nodeCount);
        graphMetadata.setEdgeCount(edgeCount);
        graphMetadata.setNodeProperties(newTypedPropertyValues(nodeProperties.values()));
        graphMetadata.setEdgeProperties(newTypedPropertyValues(edgeProperties.values()));
        graphMetadata.setNodeTypes(newNodeTypeValues(nodeTypes.values()));
        graphMetadata.setEdgeLabels(newEdgeLabelsValues(edgeLabels.values()));
        return graphMetadata;
    }

    /**
     * Returns the live map, so any change the caller makes alters this metadata.
     */
    public Map<String, TypedGraphPropertyImpl> getNodeProperties() {
        return nodeProperties;
    }

    public Map<String, TypedGraphPropertyImpl> getEdgeProperties() {
        return edgeProperties;
    }

    public GraphCounts getGraphCounts() {
        return new GraphCounts(graphName, nodeCount, edgeCount);
    }

    /**
     * Copies name, count, type and index type of each stored property into a new
     * TypedGraphProperty. List order follows the HashMap's iteration order.
     */
    private ArrayList<TypedGraphProperty> newTypedPropertyValues(Collection<TypedGraphPropertyImpl> values) {
        ArrayList<TypedGraphProperty> newProperties = new ArrayList<TypedGraphProperty>(values.size());
        for (TypedGraphPropertyImpl typedGraphProperty : values) {
            newProperties.add(new TypedGraphProperty(typedGraphProperty.getName(), typedGraphProperty.getCount(), typedGraphProperty.getType(), typedGraphProperty
                    .getIndexType()));
        }
        return newProperties;
    }

    private ArrayList<NodeType> newNodeTypeValues(Collection<NodeTypeImpl> values) {
        ArrayList<NodeType> newNodeTypes = new ArrayList<NodeType>(values.size());
        for (NodeTypeImpl nodeType : values) {
            newNodeTypes.add(nodeType.asNodeType());
        }
        return newNodeTypes;
    }

    private ArrayList<EdgeLabel> newEdgeLabelsValues(Collection<EdgeLabelImpl> values) {
        ArrayList<EdgeLabel> newEdgeLabel = new ArrayList<EdgeLabel>(values.size());
        for (EdgeLabelImpl edgeLabel : values) {
            newEdgeLabel.add(edgeLabel.asEdgeLabel());
        }
        return newEdgeLabel;
    }

    /**
     * Returns the HashMap's live key set view, so removing a name from it also removes that type
     * from the map.
     */
    public Set<String> getNodeTypes() {
        return nodeTypes.keySet();
    }

    public Set<String> getEdgeLabels() {
        return edgeLabels.keySet();
    }

    /**
     * Adds one to nodeCount and to the count of the node's type, creating a non-virtual type the
     * first time it is seen. For example, a "Table" type at count 5 becomes 6. edgeCount is not
     * touched.
     */
    public void addNode(NodeInterface node) {
        nodeCount++;
        getOrCreateNodeType(node.getType()).setCount(getOrCreateNodeType(node.getType()).getCount() + 1);
    }

    private NodeTypeImpl getNodeType(String type) {
        return nodeTypes.get(type);    
    }
    
    NodeTypeImpl getOrCreateNodeType(String type) {
        return getOrCreateNodeType(type, false);
    }

    /**
     * A missing type is created virtual or plain as isVirtual says. An existing plain type
     * requested as virtual is replaced by a VirtualNodeTypeImpl built from its name, count,
     * properties and extra data, plus a new empty map. In every other case the stored entry is
     * returned unchanged, so a virtual type is never turned back into a plain one.
     */
    NodeTypeImpl getOrCreateNodeType(String type, boolean isVirtual) {
        NodeTypeImpl nodeType = getNodeType(type);
        if (nodeType == null) {
            if (isVirtual) {
                nodeType = new VirtualNodeTypeImpl(type);
            } else {
                nodeType = new NodeTypeImpl(type);
            }
            nodeTypes.put(type, nodeType);
        } else if (!(nodeType instanceof VirtualNodeTypeImpl) && isVirtual) {
            nodeType = new VirtualNodeTypeImpl(nodeType.getType(),
                    nodeType.getCount(),
                    nodeType.getProperties(),
                    nodeType.getExtraData(),
                    new HashMap<>());
            // The copy is stored under the same key so that later lookups return the virtual form.
            nodeTypes.put(type, nodeType);
        }
        return nodeType;
    }

    EdgeLabelImpl getOrCreateEdgeLabel(String label) {
        return getOrCreateEdgeLabel(label,false);
    }

    /**
     * Follows the same three cases as getOrCreateNodeType. A promoted label also carries over its
     * to-nodes map.
     */
    EdgeLabelImpl getOrCreateEdgeLabel(String label, boolean isVirtual) {
        EdgeLabelImpl edgeLabel = edgeLabels.get(label);
        if (edgeLabel == null) {
            if ( isVirtual) {
                edgeLabel = new VirtualEdgeLabelImpl(label);                
            } else {
                edgeLabel = new EdgeLabelImpl(label);
            }
            edgeLabels.put(label, edgeLabel);
        } else if (!(edgeLabel instanceof VirtualEdgeLabelImpl) && isVirtual) {
            edgeLabel = new VirtualEdgeLabelImpl(edgeLabel.getLabel(),
                    edgeLabel.getCount(),
                    edgeLabel.getToNodesMap(),
                    edgeLabel.getProperties(),
                    edgeLabel.getExtraData(),
                    new HashMap<>());
            edgeLabels.put(label, edgeLabel);
        }
        return edgeLabel;
    }

    /**
     * An unknown property is created with objectType, which may be null, and a property with no
     * type yet adopts objectType. A typed property accepts null or the same type and rejects any
     * other. For example, "size" stored as Long and requested with Integer throws, while a request
     * with null returns the Long entry unchanged.
     */
    TypedGraphPropertyImpl getOrCreateTypedNodePropertyByType(String property, String objectType) {
        TypedGraphPropertyImpl graphProperty = nodeProperties.get(property);
        if (graphProperty == null) {
            nodeProperties.put(property, graphProperty = new TypedGraphPropertyImpl(property, objectType));
        } else if (graphProperty.getType() == null) {
            graphProperty.setType(objectType);
        } else if (objectType != null && !objectType.equals(graphProperty.getType())) {
            throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing entities" + " (" + graphProperty.getType() + ")");
        }
        return graphProperty;
    }

    /**
     * Applies the same type rules as the node variant, but to edgeProperties; only the error
     * message differs.
     */
    TypedGraphPropertyImpl getOrCreateTypedEdgePropertyByType(String property, String objectType) {
        TypedGraphPropertyImpl graphProperty = edgeProperties.get(property);
        if (graphProperty == null) {
            edgeProperties.put(property, graphProperty = new TypedGraphPropertyImpl(property, objectType));
        } else if (graphProperty.getType() == null) {
            graphProperty.setType(objectType);
        } else if (objectType != null && !objectType.equals(graphProperty.getType())) {
            throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing relationship" + " (" + graphProperty.getType() + ")");
        }
        return graphProperty;
    }

    /**
     * Both start timestamps are compared, so two instances created at different moments are
     * unequal even when their counts and maps match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GraphMetadataImpl12_1 other = (GraphMetadataImpl12_1) o;

        return startTimestamp == other.startTimestamp &&
                startTimestampNanos == other.startTimestampNanos &&
                nodeCount == other.nodeCount &&
                edgeCount == other.edgeCount &&
                (nodeProperties == null ?
                        other.nodeProperties == null :
                        nodeProperties.equals(other.nodeProperties)) &&
                (edgeProperties == null ?
                        other.edgeProperties == null :
                        edgeProperties.equals(other.edgeProperties)) &&
                (nodeTypes == null ?
                        other.nodeTypes == null :
                        nodeTypes.equals(other.nodeTypes)) &&
                (edgeLabels == null ?
                        other.edgeLabels == null :
                        edgeLabels.equals(other.edgeLabels)) &&
                (graphName == null ?
                        other.graphName == null :
                        graphName.equals(other.graphName));
    }

    /**
     * Reads in the order writeObject writes, after checking the leading version. Version 1.2 reads
     * both timestamps, 1.1 reads only the milliseconds one and sets nanos to 0, and 1.0 reads
     * neither, setting milliseconds to Long.MIN_VALUE and nanos to 0. Any other version throws
     * IllegalArgumentException before anything else is read.
     */
    private void readObject(ObjectInputStream objectInputStream)
            throws IOException, ClassNotFoundException {
        double objectVersion = objectInputStream.readDouble();
        if (objectVersion != OBJECT_VERSION &&
            objectVersion != 1.1 &&
            objectVersion != 1.0)
            throw new IllegalArgumentException("Unsupported metadata store version (expected " +
                    OBJECT_VERSION + "): " + objectVersion);
        startTimestamp = (objectVersion == 1.0) ?
                Long.MIN_VALUE :
                objectInputStream.readLong();
        startTimestampNanos = objectVersion == 1.1 ||
                objectVersion == 1.0 ?
                0L :
                objectInputStream.readLong();
        nodeCount = objectInputStream.readLong();
        edgeCount = objectInputStream.readLong();
        // These casts are unchecked, so wrong element types would only surface when the map
        // entries are later used.
        nodeProperties = (Map) objectInputStream.readObject();
        edgeProperties = (Map) objectInputStream.readObject();
        nodeTypes = (Map) objectInputStream.readObject();
        edgeLabels = (Map) objectInputStream.readObject();
    }

    /**
     * Always writes the current 1.2 layout. The field order here must match what readObject
     * expects.
     */
    private void writeObject(ObjectOutputStream objectOutputStream)
            throws IOException {
        objectOutputStream.writeDouble(OBJECT_VERSION);
        objectOutputStream.writeLong(startTimestamp);
        objectOutputStream.writeLong(startTimestampNanos);
        objectOutputStream.writeLong(nodeCount);
        objectOutputStream.writeLong(edgeCount);
        objectOutputStream.writeObject(nodeProperties);
        objectOutputStream.writeObject(edgeProperties);
        objectOutputStream.writeObject(nodeTypes);
        objectOutputStream.writeObject(edgeLabels);
    }

    @Override
    public String toString() {
        // Gives counts and map sizes as nodes/edges/types/labels/nodeProps/edgeProps, for example
        // "10/4/2/1/3/0".
        return "" + nodeCount + "/" + edgeCount + "/" +
                nodeTypes.size() + "/" + edgeLabels.size() + "/" +
                nodeProperties.size() + "/" + edgeProperties.size();
    }
}
