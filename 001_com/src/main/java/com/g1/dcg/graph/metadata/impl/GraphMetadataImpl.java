/*
 * Holds mutable metadata for one graph: total node and edge counts, node types and edge labels
 * keyed by name, and global node and edge property maps keyed by property name. addNode and
 * addEdge raise the totals and the per-type or per-label counts, creating a type or label the
 * first time its name is seen. The getOrCreate methods can upgrade a stored physical type or label
 * to its virtual subclass, and doing so clears allEntitiesPhysical or allRelationshipsPhysical,
 * which the virtual queries use as a shortcut. getDetailedMetadata converts the maps into
 * GraphMetadata lists, clearCounts zeroes counts but keeps the schema, and writeObject and
 * readObject use a versioned layout that must stay in step.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A mutable implementation of graph metadata.
 *
 */
public class GraphMetadataImpl implements Serializable, GraphSchema {

    private static final long serialVersionUID = -7958343176479040232L;
    /**
     * Written first by writeObject; readObject compares the value it reads against this and the
     * literals 1.1 and 1.0 using exact double equality.
     */
    private static final double OBJECT_VERSION = 1.2;

    /**
     * Builds one TypedGraphProperty per declared property of nt; its type is set to the node
     * type's name, not to a value type. A null property collection yields an empty list.
     */
    public static Collection<TypedGraphProperty> getProperties(NodeType nt) {
        Collection<TypedGraphProperty> list = new ArrayList<>();
        if (nt.getProperties() == null) {
            return list;
        }
        nt.getProperties().forEach(p -> {
            TypedGraphProperty tgp = new TypedGraphProperty();
            tgp.setName(p.getName());
            tgp.setType(nt.getType());
            list.add(tgp);
        });
        return list;
    }

    /**
     * Same conversion as getProperties, applied to the node type's virtual properties.
     */
    public static Collection<TypedGraphProperty> getVirtualProperties(NodeType nt) {
        Collection<TypedGraphProperty> list = new ArrayList<>();
        if (nt.getVirtualProperties() == null) {
            return list;
        }
        nt.getVirtualProperties().forEach(p -> {
            TypedGraphProperty tgp = new TypedGraphProperty();
            tgp.setName(p.getName());
            tgp.setType(nt.getType());
            list.add(tgp);
        });
        return list;
    }

    /**
     * Mutable graph level metadata.
     */
    private long startTimestamp;
    /**
     * Comes from System.nanoTime, so it is only comparable with other nanoTime readings taken in
     * the same JVM.
     */
    private long startTimestampNanos;
    private long nodeCount;
    private long edgeCount;
    /**
     * Global across all node types and keyed by property name; getOrCreateTypedNodePropertyByType
     * keeps one value type per name.
     */
    private Map<String, TypedGraphPropertyImpl> nodeProperties;
    private Map<String, TypedGraphPropertyImpl> edgeProperties;
    /**
     * Values may be VirtualNodeTypeImpl instances that share a key space with physical types.
     */
    private Map<String, NodeTypeImpl> nodeTypes;
    private Map<String, EdgeLabelImpl> edgeLabels;

    private String graphName;

    /**
     * Starts true and is only ever set to false in this class, so once any virtual type has been
     * seen the flag stays false even if that type is later replaced.
     */
    private boolean allEntitiesPhysical = true;

    private boolean allRelationshipsPhysical = true;

    /**
     * Records both clocks at creation and starts with zero counts and empty maps.
     */
    public GraphMetadataImpl(String graphName) {
        this.startTimestamp = new Date().getTime();
        this.startTimestampNanos = System.nanoTime();
        this.nodeProperties = new HashMap<String, TypedGraphPropertyImpl>();
        this.edgeProperties = new HashMap<String, TypedGraphPropertyImpl>();
        this.nodeTypes = new HashMap<String, NodeTypeImpl>();
        this.edgeLabels = new HashMap<String, EdgeLabelImpl>();
        this.graphName = graphName;
    }

    /**
     * Deep copy: every type, label and property is rebuilt through its copy constructor, and
     * virtual entries are rebuilt as their virtual subclass. The physical flags start true from
     * their initializers and are cleared for each virtual entry found.
     */
    public GraphMetadataImpl(GraphMetadataImpl graphMetadata) {
        this.startTimestamp = graphMetadata.getStartTimeStamp();
        this.startTimestampNanos = graphMetadata.getStartTimeStampNanos();
        this.nodeCount = graphMetadata.nodeCount;
        this.edgeCount = graphMetadata.edgeCount;
        this.nodeTypes = new HashMap<>();
        for (Entry<String, NodeTypeImpl> entry : graphMetadata.nodeTypes.entrySet()) {
            NodeTypeImpl value = entry.getValue();
            if (value instanceof VirtualNodeTypeImpl) {
                this.nodeTypes.put(entry.getKey(), new VirtualNodeTypeImpl((VirtualNodeTypeImpl) value));
                allEntitiesPhysical = false;
            } else {
                this.nodeTypes.put(entry.getKey(), new NodeTypeImpl(value));
            }
        }
        this.edgeLabels = new HashMap<>();
        for (Map.Entry<String, EdgeLabelImpl> entry : graphMetadata.edgeLabels.entrySet()) {
            EdgeLabelImpl value = entry.getValue();
            if (value instanceof VirtualEdgeLabelImpl) {
                this.edgeLabels.put(entry.getKey(), new VirtualEdgeLabelImpl((VirtualEdgeLabelImpl) value));
                allRelationshipsPhysical = false;
            } else {
                this.edgeLabels.put(entry.getKey(), new EdgeLabelImpl(value));
            }
        }
        this.nodeProperties = new HashMap<>();
        for (Map.Entry<String, TypedGraphPropertyImpl> entry : graphMetadata.getNodeProperties().entrySet()) {
            this.nodeProperties.put(entry.getKey(), new TypedGraphPropertyImpl(entry.getValue()));
        }
        this.edgeProperties = new HashMap<>();
        for (Map.Entry<String, TypedGraphPropertyImpl> entry : graphMetadata.getEdgeProperties().entrySet()) {
            this.edgeProperties.put(entry.getKey(), new TypedGraphPropertyImpl(entry.getValue()));
        }
        this.graphName = graphMetadata.graphName;
    }

    /** Get the node count.
     * @return The node count.
     */
    public long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(long nodeCount) {
        this.nodeCount = nodeCount;
    }

    /** Get the edge count.
     * @return The edge count.
     */
    public long getEdgeCount() {
        return edgeCount;
    }

    public void setEdgeCount(long edgeCount) {
        this.edgeCount = edgeCount;
    }

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Replaces the map reference itself, so later changes the caller makes to the passed map are
     * visible here.
     */
    public void setEdgeProperties(Map<String, TypedGraphPropertyImpl> edgeProperties) {
        this.edgeProperties = edgeProperties;
    }

    public Map<String, NodeTypeImpl> getNodeTypes() {
        return nodeTypes;
    }

    public void setNodeTypes(Map<String, NodeTypeImpl> nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    public Map<String, EdgeLabelImpl> getEdgeLabels() {
        return edgeLabels;
    }

    public void setEdgeLabels(Map<String, EdgeLabelImpl> edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    /**
     * Property entries become new TypedGraphProperty objects holding name, count, type and index
     * type; types and labels are converted by their own asNodeType and asEdgeLabel. List order
     * follows HashMap iteration order.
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

    @Override
    public long getStartTimeStamp() {
        return startTimestamp;
    }

    @Override
    public long getStartTimeStampNanos() {
        return startTimestampNanos;
    }

    public void setStartTimeStamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setStartTimeStampNanos(long startTimestampNanos) {
        this.startTimestampNanos = startTimestampNanos;
    }

    @Override
    public Map<String, TypedGraphPropertyImpl> getNodeProperties() {
        return nodeProperties;
    }

    @Override
    public Map<String, TypedGraphPropertyImpl> getEdgeProperties() {
        return edgeProperties;
    }

    public GraphCounts getGraphCounts() {
        return new GraphCounts(graphName, nodeCount, edgeCount);
    }

    /**
     * Zeroes every count but keeps all names, property entries and target-type keys, so the schema
     * survives. Returns this to allow chaining.
     */
    public GraphMetadataImpl clearCounts() {
        nodeCount = 0;
        edgeCount = 0;
        clearPropertyCounts(nodeProperties);
        clearPropertyCounts(edgeProperties);
        for (NodeTypeImpl nodeType: nodeTypes.values()) {
            nodeType.setCount(0);
            clearPropertyCounts(nodeType.getProperties());
        }
        for (EdgeLabelImpl edgeLabel: edgeLabels.values()) {
            edgeLabel.setCount(0);
            for (ToNodesImpl toNodes: edgeLabel.getToNodesMap().values()) {
                Map<String, Long> countMap = toNodes.getCountMap();
                // Counts are reset in place through Entry.setValue rather than by clearing the
                // map, so each target-type key remains recorded for the relationship queries.
                for (Entry<String, Long> entry: countMap.entrySet()) {
                    entry.setValue(0L);
                }
            }
            clearPropertyCounts(edgeLabel.getProperties());
        }
        return this;
    }

    /**
     * Works on both global and per-element property maps because it only needs
     * GraphPropertyImpl.setCount.
     */
    private static void clearPropertyCounts(Map<String, ? extends GraphPropertyImpl> properties) {
        for (GraphPropertyImpl property: properties.values()) {
            property.setCount(0);
        }
    }

    private ArrayList<TypedGraphProperty> newTypedPropertyValues(Collection<TypedGraphPropertyImpl> values) {
        ArrayList<TypedGraphProperty> newProperties = new ArrayList<>(values.size());
        for (TypedGraphPropertyImpl typedGraphProperty: values) {
            newProperties.add(new TypedGraphProperty(typedGraphProperty.getName(),
                    typedGraphProperty.getCount(), typedGraphProperty.getType(), typedGraphProperty.getIndexType()));
        }
        return newProperties;
    }

    private ArrayList<NodeType> newNodeTypeValues(Collection<NodeTypeImpl> values) {
        ArrayList<NodeType> newNodeTypes = new ArrayList<>(values.size());
        for (NodeTypeImpl nodeType: values) {
            newNodeTypes.add(nodeType.asNodeType());
        }
        return newNodeTypes;
    }

    private ArrayList<EdgeLabel> newEdgeLabelsValues(Collection<EdgeLabelImpl> values) {
        ArrayList<EdgeLabel> newEdgeLabel = new ArrayList<>(values.size());
        for (EdgeLabelImpl edgeLabel: values) {
            newEdgeLabel.add(edgeLabel.asEdgeLabel());
        }
        return newEdgeLabel;
    }

    /**
     * Returns the live key set view of nodeTypes, so removing a key from it removes that node
     * type.
     */
    @SuppressWarnings("java:S1452")
    public Set<String> getNodeTypeValues() {
        return nodeTypes.keySet();
    }


    /**
     * The comparator keeps no state, so one shared instance serves every sort.
     */
    private static final EdgeLabelEntryComparator EDGE_LABEL_ENTRY_COMPARATOR = new EdgeLabelEntryComparator();

    /**
     * Returns a sorted copy of the entries, physical labels first and then virtual ones, each
     * group ordered by label, which gives getRelationshipLabelsOrNullIfAllRelationshipsPhysical a
     * fixed output order.
     */
    private List<Entry<String, EdgeLabelImpl>> getEdgeLabelEntries() {
        return edgeLabels.entrySet().stream().sorted(EDGE_LABEL_ENTRY_COMPARATOR).collect(Collectors.toList());
    }

    public void addNode(NodeInterface node) {
        nodeCount++;
        // getOrCreateNodeType is called twice, and the second call returns the instance the first
        // one stored. For the first node of a new type, the type is created with count 0 and then
        // set to 1.
        getOrCreateNodeType(node.getType()).setCount(getOrCreateNodeType(node.getType()).getCount() + 1);
    }

    /**
     * Creates the label on first use, adds one to its count and records the subject and object
     * node types for it, which the relationship queries read later.
     */
    public void addEdge(EdgeInterface edge) {
        edgeCount++;
        EdgeLabelImpl edgeLabel = getOrCreateEdgeLabel(edge.getLabel());
        edgeLabel.setCount(edgeLabel.getCount() + 1);
        edgeLabel.addNodesType(edge.getSubject().getType(), edge.getObject().getType());
    }

    /**
     * Unlike a plain map lookup, this throws ElementNotFoundException, naming the graph, when the
     * property is absent.
     */
    public TypedGraphPropertyImpl getNonNullNodeProperty(String propertyName) {
        TypedGraphPropertyImpl typedGraphProperty = nodeProperties.get(propertyName);
        if (typedGraphProperty == null) {
            throw new ElementNotFoundException("Metadata for model " + graphName + " does not contain element property: " + propertyName);
        }
        return typedGraphProperty;
    }

    public TypedGraphPropertyImpl getNonNullEdgeProperty(String propertyName) {
        TypedGraphPropertyImpl typedGraphProperty = edgeProperties.get(propertyName);
        if (typedGraphProperty == null) {
            throw new ElementNotFoundException("Metadata for model " + graphName + " does not contain relationship property: " + propertyName);
        }
        return typedGraphProperty;
    }

    private NodeTypeImpl getNodeType(String type) {
        return nodeTypes.get(type);
    }

    NodeTypeImpl getOrCreateNodeType(String type) {
        return getOrCreateNodeType(type, false);
    }

    /**
     * Three cases: a missing type is created as virtual or physical; a stored physical type asked
     * for as virtual is replaced by a VirtualNodeTypeImpl that keeps its name, count, properties
     * and extra data, plus a new empty map; otherwise the stored type is returned as is. A virtual
     * type is never turned back into a physical one.
     */
    NodeTypeImpl getOrCreateNodeType(String type, boolean isVirtual) {
        NodeTypeImpl nodeType = getNodeType(type);
        if (nodeType == null) {
            if (isVirtual) {
                nodeType = new VirtualNodeTypeImpl(type);
                allEntitiesPhysical = false;
            } else {
                nodeType = new NodeTypeImpl(type);
            }
            nodeTypes.put(type, nodeType);
        } else if (!(nodeType instanceof VirtualNodeTypeImpl) && isVirtual) {
            nodeType = new VirtualNodeTypeImpl(nodeType.getType(), nodeType.getCount(), nodeType.getProperties(), nodeType.getExtraData(), new HashMap<>());
            allEntitiesPhysical = false;
            // The upgrade replaces the map entry, so a caller still holding the earlier physical
            // instance no longer sees updates made through the map.
            nodeTypes.put(type, nodeType);
        }
        return nodeType;
    }

    EdgeLabelImpl getOrCreateEdgeLabel(String label) {
        return getOrCreateEdgeLabel(label, false);
    }

    /**
     * Follows the same three cases as getOrCreateNodeType; an upgraded label also keeps its
     * target-node map.
     */
    EdgeLabelImpl getOrCreateEdgeLabel(String label, boolean isVirtual) {
        EdgeLabelImpl edgeLabel = edgeLabels.get(label);
        if (edgeLabel == null) {
            if (isVirtual) {
                edgeLabel = new VirtualEdgeLabelImpl(label);
                allRelationshipsPhysical = false;
            } else {
                edgeLabel = new EdgeLabelImpl(label);
            }
            edgeLabels.put(label, edgeLabel);
        } else if (!(edgeLabel instanceof VirtualEdgeLabelImpl) && isVirtual) {
            edgeLabel = new VirtualEdgeLabelImpl(edgeLabel.getLabel(), edgeLabel.getCount(), edgeLabel.getToNodesMap(), edgeLabel.getProperties(), edgeLabel.getExtraData(), new HashMap<>());
            allRelationshipsPhysical = false;
            edgeLabels.put(label, edgeLabel);
        }
        return edgeLabel;
    }

    /**
     * The first non-null type wins. A missing property is created with objectType, which may be
     * null; a stored null type adopts objectType; otherwise a non-null objectType that differs
     * throws. For example, "age" registered as "long" and later requested as "string" throws
     * IllegalArgumentException, while a null objectType is always accepted.
     */
    TypedGraphPropertyImpl getOrCreateTypedNodePropertyByType(String property, String objectType) {
        TypedGraphPropertyImpl graphProperty = nodeProperties.get(property);
        if (graphProperty == null) {
            nodeProperties.put(property, graphProperty = new TypedGraphPropertyImpl(property, objectType));
        } else if (graphProperty.getType() == null) {
            // set default objectType
            graphProperty.setType(objectType);
        } else {
            // check given objectType matches the existing type
            if (objectType != null && !objectType.equals(graphProperty.getType())) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing entities (" + graphProperty.getType() + ")");
            }
        }
        return graphProperty;
    }

    /**
     * Applies the same type rules as getOrCreateTypedNodePropertyByType to relationship
     * properties.
     */
    TypedGraphPropertyImpl getOrCreateTypedEdgePropertyByType(String property, String objectType) {
        TypedGraphPropertyImpl graphProperty = edgeProperties.get(property);
        if (graphProperty == null) {
            edgeProperties.put(property, graphProperty = new TypedGraphPropertyImpl(property, objectType));
        } else if (graphProperty.getType() == null) {
            // set default objectType
            graphProperty.setType(objectType);
        } else {
            // check given objectType matches the existing type
            if (objectType != null && !objectType.equals(graphProperty.getType())) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing relationship (" + graphProperty.getType() + ")");
            }
        }
        return graphProperty;
    }

    /**
     * Upgrades the stored type to virtual before copying values, so the settings land on the
     * instance kept in the map. Extra data is overwritten only when the incoming value is
     * non-null. An incoming physical type does not downgrade a stored virtual one.
     */
    public void setNodeType(NodeTypeImpl updatedNodeType) {
        boolean isVirtual = updatedNodeType instanceof VirtualNodeTypeImpl;
        NodeTypeImpl nodeType = getOrCreateNodeType(updatedNodeType.getType(), isVirtual);
        nodeType.setValues(updatedNodeType);
        if (updatedNodeType.getExtraData() != null) {
            nodeType.setExtraData(updatedNodeType.getExtraData());
        }
        if (isVirtual) {
            ((VirtualNodeTypeImpl) nodeType).setVirtualSettings(((VirtualNodeTypeImpl) updatedNodeType).getVirtualSettings());
            allEntitiesPhysical = false;
        }
    }

    /**
     * Mirrors setNodeType for edge labels, copying the virtualSettings field directly when the
     * incoming label is virtual.
     */
    public void setEdgeLabel(EdgeLabelImpl updatedEdgeLabel) {
        boolean isVirtual = updatedEdgeLabel instanceof VirtualEdgeLabelImpl;
        EdgeLabelImpl edgeLabel = getOrCreateEdgeLabel(updatedEdgeLabel.getLabel(), isVirtual);
        edgeLabel.setValues(updatedEdgeLabel);
        if (updatedEdgeLabel.getExtraData() != null) {
            edgeLabel.setExtraData(updatedEdgeLabel.getExtraData());
        }
        if (isVirtual) {
            ((VirtualEdgeLabelImpl) edgeLabel).virtualSettings = ((VirtualEdgeLabelImpl) updatedEdgeLabel).virtualSettings;
            allRelationshipsPhysical = false;
        }
    }

    /**
     * Replaces any entry with the same name outright, without the type-match check done by
     * getOrCreateTypedNodePropertyByType.
     */
    public void setNodeProperty(TypedGraphPropertyImpl updatedTypedGraphProperty) {
        nodeProperties.put(updatedTypedGraphProperty.getName(), updatedTypedGraphProperty);
    }

    public void setEdgeProperty(TypedGraphPropertyImpl updatedTypedGraphProperty) {
        edgeProperties.put(updatedTypedGraphProperty.getName(), updatedTypedGraphProperty);
    }

    /**
     * Returns null when no virtual label exists, so callers can skip label filtering. Otherwise an
     * outgoing query collects labels whose target-node map has entityType as a key, and an
     * incoming query collects labels where entityType appears in a target count map. One label can
     * appear several times in the incoming case: with target keys A and B both counting C, "knows"
     * is added twice for C.
     */
    @Override
    public String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(boolean outGoing, String entityType) {
        if (allRelationshipsPhysical) {
            return null;
        }
        List<String> labelList = new ArrayList<>();
        boolean virtualFound = false;
        for (Entry<String, EdgeLabelImpl> entry : getEdgeLabelEntries()) {
            EdgeLabelImpl value = entry.getValue();
            virtualFound = virtualFound || value instanceof VirtualEdgeLabelImpl;
            Set<Entry<String, ToNodesImpl>> toNodesMap = value.getToNodesMap().entrySet();
            for (Entry<String, ToNodesImpl> toNode : toNodesMap) {
                if (outGoing) {
                    if (toNode.getKey().equals(entityType)) {
                        labelList.add(value.getLabel());
                    }
                } else {
                    Map<String, Long> countMap = toNode.getValue().getCountMap();
                    if (countMap.containsKey(entityType)) {
                        labelList.add(value.getLabel());
                    }
                }
            }
        }
        // Because the flag is sticky, a false flag does not prove that a virtual label still
        // exists, so this scan decides.
        if (!virtualFound) {
            // We only computed the list of labels to see if any are virtual. We don't need to
            // provide the list of physical labels since there are no virtual ones.
            return null;
        }
        return labelList.toArray(new String[labelList.size()]);
    }

    @Override
    public boolean isVirtualEntity(String entityType) {
        // instanceof is false for null, so an unknown entity type reports false.
        return !allEntitiesPhysical && nodeTypes.get(entityType) instanceof VirtualNodeTypeImpl;
    }

    public boolean allRelationshipsArePhysical() {
        return allRelationshipsPhysical;
    }

    @Override
    public boolean isVirtualRelationship(String relationshipName) {
        // An unknown relationship name reports false, for the same instanceof reason as
        // isVirtualEntity.
        return !allRelationshipsPhysical && edgeLabels.get(relationshipName) instanceof VirtualEdgeLabelImpl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        GraphMetadataImpl other = (GraphMetadataImpl) o;
        // The physical flags are not compared, so two objects with equal maps count as equal
        // whatever their flag history.
        return startTimestamp == other.startTimestamp
            && startTimestampNanos == other.startTimestampNanos
            && nodeCount == other.nodeCount
            && edgeCount == other.edgeCount
            && (nodeProperties == null? other.nodeProperties == null : nodeProperties.equals(other.nodeProperties))
            && (edgeProperties == null? other.edgeProperties == null : edgeProperties.equals(other.edgeProperties))
            && (nodeTypes == null? other.nodeTypes == null : nodeTypes.equals(other.nodeTypes))
            && (edgeLabels == null? other.edgeLabels == null : edgeLabels.equals(other.edgeLabels))
            && (graphName == null? other.graphName == null : graphName.equals(other.graphName))
            ;
    }

    @Override
    public String toString() {
        // Six counts separated by slashes: nodes, edges, node types, edge labels, node properties
        // and edge properties, for example "10/4/2/1/5/3".
        return "" + nodeCount + "/" + edgeCount + "/" + nodeTypes.size() + "/" + edgeLabels.size()
                + "/" + nodeProperties.size() + "/" + edgeProperties.size();
    }

    /**
     * Orders physical edge labels before virtual ones, each group by label name.
     */
    private static class EdgeLabelEntryComparator implements Comparator<Entry<String, EdgeLabelImpl>> {
        @Override
        public int compare(Entry<String, EdgeLabelImpl> o1, Entry<String, EdgeLabelImpl> o2) {
            EdgeLabelImpl e1 = o1.getValue();
            EdgeLabelImpl e2 = o2.getValue();
            if (e1 instanceof VirtualEdgeLabelImpl) {
                return e2 instanceof VirtualEdgeLabelImpl? e1.getLabel().compareTo(e2.getLabel()) : 1;
            } else {
                return e2 instanceof VirtualEdgeLabelImpl? -1 : e1.getLabel().compareTo(e2.getLabel());
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        double objectVersion = objectInputStream.readDouble();
        if (objectVersion != OBJECT_VERSION && objectVersion != 1.1 && objectVersion != 1.0) {
            throw new IllegalArgumentException("Unsupported metadata store version (expected "+OBJECT_VERSION+"): " + objectVersion);
        }
        this.startTimestamp = objectVersion == 1.0? Long.MIN_VALUE : objectInputStream.readLong();
        this.startTimestampNanos = objectVersion == 1.1 || objectVersion == 1.0? 0 : objectInputStream.readLong();
        this.nodeCount = objectInputStream.readLong();
        this.edgeCount = objectInputStream.readLong();
        this.nodeProperties = (Map<String, TypedGraphPropertyImpl>) objectInputStream.readObject();
        this.edgeProperties = (Map<String, TypedGraphPropertyImpl>) objectInputStream.readObject();
        this.nodeTypes = (Map<String, NodeTypeImpl>) objectInputStream.readObject();
        this.edgeLabels = (Map<String, EdgeLabelImpl>) objectInputStream.readObject();
    }

    /**
     * Always writes the current version with both timestamps, so the output can be read as version
     * 1.2.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeDouble(OBJECT_VERSION);
        objectOutputStream.writeLong(this.startTimestamp);
        objectOutputStream.writeLong(this.startTimestampNanos);
        objectOutputStream.writeLong(this.nodeCount);
        objectOutputStream.writeLong(this.edgeCount);
        objectOutputStream.writeObject(this.nodeProperties);
        objectOutputStream.writeObject(this.edgeProperties);
        objectOutputStream.writeObject(this.nodeTypes);
        objectOutputStream.writeObject(this.edgeLabels);
    }

    /**
     * Drops global property entries that no node type or edge label still declares, keeping the
     * listed system names. For example, with node properties {name, age, _stp_id} and only "name"
     * declared by a type, "age" is removed.
     */
    public void reconcileProperties() {
        // Keep system properties
        Set<String> unusedProperties = new HashSet<>(nodeProperties.keySet());
        unusedProperties.remove("_stp_id");
        unusedProperties.remove("_stp_label");
        unusedProperties.remove("_stp_type");
        // Keep properties that are used
        for (PropertiesElementImpl propertyElement: nodeTypes.values()) {
            unusedProperties.removeAll(propertyElement.getProperties().keySet());
        }
        // Remove global properties that are no longer in use
        unusedProperties.forEach(nodeProperties::remove);

        unusedProperties = new HashSet<>(edgeProperties.keySet());
        unusedProperties.remove("_stp_id");
        unusedProperties.remove("_stp_key");
        unusedProperties.remove("_stp_label");
        for (PropertiesElementImpl propertyElement: edgeLabels.values()) {
            unusedProperties.removeAll(propertyElement.getProperties().keySet());
        }
        // Remove global properties that are no longer in use
        unusedProperties.forEach(edgeProperties::remove);
    }

    /**
     * Gives every type and label a non-null extra data map, keeping any map already present.
     */
    public void replaceNullExtraDataWithEmptyMap() {
        nodeTypes.values().forEach(nodeType -> nodeType.setExtraData(nodeType.getExtraData() == null? new HashMap<>() : nodeType.getExtraData()));
        edgeLabels.values().forEach(edgeLabel -> edgeLabel.setExtraData(edgeLabel.getExtraData() == null? new HashMap<>() : edgeLabel.getExtraData()));
    }


    @Override
    public Collection<NodeTypeImpl> getNodeTypesWithProperty(String name) {
        // "_stp_label" counts as present on every node type, so the live values collection is
        // returned; other names produce a filtered list.
        if (name.equals("_stp_label")) {
            return nodeTypes.values();
        }
        return nodeTypes.values().stream().filter(nodeType -> nodeType.getProperties().containsKey(name)).collect(Collectors.toList());
    }

    /**
     * The index type comes from the global property entry, so all node types declaring that name
     * share it; an unknown type or an undeclared property gives NONE.
     */
    public PropertyIndexType getIndexTypeForNodeProperty(String type, String propertyName) {
        NodeTypeImpl nodeType = nodeTypes.get(type);
        if (nodeType != null && nodeType.getProperties().containsKey(propertyName)) {
            return nodeProperties.get(propertyName).getIndexType();
        }
        return PropertyIndexType.NONE;
    }
}
