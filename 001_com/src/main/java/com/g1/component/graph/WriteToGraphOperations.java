package com.g1.component.graph;

import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.GraphProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.RelationshipNodesType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class WriteToGraphOperations
{
    private final WriteToGraphSettings settings;

    /**
     * Constructor.
     *
     * @param settings the WriteToGraph settings.
     */
    WriteToGraphOperations(WriteToGraphSettings settings)
    {
        this.settings = settings;
    }

    /**
     * Create the graph operations.
     *
     * @param metadata the graph metadata.
     *
     * @return the graph operations.
     */
    public Collection<GraphOperation> graphOperationList(GraphMetadata metadata)
    {
        Collection<GraphOperation> graphOperationList = new ArrayList<>();

        Set<String> nodesAdded = new HashSet<>();
        Set<EdgeIdentifier> edgesAdded = new HashSet<>();
        Map<String, Set<String>> nodePropertiesAdded = new HashMap<>();
        Map<String, Set<String>> edgePropertiesAdded = new HashMap<>();
        Map<String, PropertyIndexType> nodePropertyIndexTypes = new HashMap<>();

        // With no metadata the tracking sets start empty, so every configured node, edge and
        // property is added.
        if (metadata != null)
            addMetadata(metadata, nodesAdded, edgesAdded, nodePropertiesAdded, edgePropertiesAdded,
                        nodePropertyIndexTypes);

        // Index settings are keyed by property name only, so they apply to that name on every node
        // type.
        Map<String, PropertyIndexType> nodePropertyIndexes = settings.getNodePropertyIndexes();

        for (Node node : settings.getNodes().values())
        {
            NodeIdentifier ni = new NodeIdentifier(node.name);

            if (!nodesAdded.contains(node.name))
            {
                // The node add is queued before its PropertyOperations, so the node exists before
                // properties are added to it.
                graphOperationList.add(new AddOperation(ni));

                nodesAdded.add(node.name);
            }

            PropertyOperations pos = null;
            Set<String> propertiesAdded = getPropertiesAdded(nodePropertiesAdded, node.name);

            for (Map.Entry<String, String> entry : node.propertyNames.entrySet())
            {
                String fieldName = entry.getKey();
                String propertyName = entry.getValue();
                WriteToGraphSettings.Field field = settings.getFields().get(fieldName);

                // Node properties reject a null or empty field type; an unknown field name also
                // fails here, before any operation for this property is queued.
                if (field == null || field.simpleType == null || "".equals(field.simpleType))
                    throw new IllegalArgumentException("No field defined for " + fieldName);

                PropertyIndexType propertyIndex = nodePropertyIndexes.get(propertyName);
                // A property with no configured index defaults to NONE, which is also what a later
                // occurrence is compared against.
                PropertyIndexType newPropertyIndexType =
                    propertyIndex == null ? PropertyIndexType.NONE : propertyIndex;
                boolean propertyAdded = propertiesAdded.contains(propertyName);

                if (propertyAdded)
                {
                    PropertyIndexType oldPropertyIndexType = nodePropertyIndexTypes.get(propertyName);

                    // Node property names are tracked in one map shared across all node types, so
                    // a property name reused on another node type, or already present in the
                    // metadata, must keep the same index type or the whole build fails.
                    if (oldPropertyIndexType != newPropertyIndexType)
                        throw new IllegalArgumentException("Cannot change entity property (" + propertyName +
                                                           ") from old index type (" + oldPropertyIndexType +
                                                           ") to new index type (" + newPropertyIndexType + ')');

                    // A property that already exists, from the metadata or an earlier node, is
                    // never re-added; only its index type is checked.
                    continue;
                }

                // At most one PropertyOperations is created per node, and only once a property
                // actually needs adding, so nodes with nothing new add no empty operation.
                if (pos == null)
                    graphOperationList.add(pos = new PropertyOperations(ni));

                pos.addAddOperation(propertyName, field.simpleType, newPropertyIndexType);

                propertiesAdded.add(propertyName);
                nodePropertyIndexTypes.put(propertyName, newPropertyIndexType);
            }
        }

        for (Edge edge : settings.getEdges())
        {
            // Edges whose label is not literal produce no operations at all.
            if (edge.labelIsLiteral)
            {
                EdgeIdentifier ei = newEdgeIdentifier(settings, edge);

                if (!edgesAdded.contains(ei))
                {
                    graphOperationList.add(new AddOperation(ei));

                    edgesAdded.add(ei);
                }

                PropertyOperations pos = null;
                // Edge property sets are keyed by label alone, so two edges sharing a label but
                // joining different node types share one set; a property added for the first is
                // skipped for the second.
                Set<String> propertiesAdded = getPropertiesAdded(edgePropertiesAdded, edge.label);

                for (Map.Entry<String, String> entry : edge.propertyNames.entrySet())
                {
                    String fieldName = entry.getKey();
                    String propertyName = entry.getValue();
                    WriteToGraphSettings.Field field = settings.getFields().get(fieldName);

                    // Unlike nodes, edge properties only reject an empty type, so a field with a
                    // null type passes this check.
                    if (field == null || "".equals(field.simpleType))
                        throw new IllegalArgumentException("No field defined for " + fieldName);

                    if (!propertiesAdded.contains(propertyName))
                    {
                        if (pos == null)
                            graphOperationList.add(pos = new PropertyOperations(ei));

                        pos.addAddOperation(propertyName, field.simpleType);

                        propertiesAdded.add(propertyName);
                    }
                }
            }
        }

        return graphOperationList;
    }

    /**
     * Seeds the tracking sets and maps with what the metadata already holds, so later steps emit
     * only operations for items not yet in the graph.
     */
    private static void addMetadata(GraphMetadata metadata, Set<String> nodesAdded, Set<EdgeIdentifier> edgesAdded,
                                    Map<String, Set<String>> nodePropertiesAdded,
                                    Map<String, Set<String>> edgePropertiesAdded,
                                    Map<String, PropertyIndexType> nodePropertyIndexTypes)
    {
        for (NodeType nodeType : metadata.getNodeTypes())
        {
            nodesAdded.add(nodeType.getType());

            addProperties(nodePropertiesAdded, nodeType.getType(), nodeType.getProperties());
        }

        for (EdgeLabel edgeLabel : metadata.getEdgeLabels())
        {
            for (RelationshipNodesType nodesType : edgeLabel.getNodesTypes())
            {
                EdgeIdentifier ei = new EdgeIdentifier(edgeLabel.getLabel(), new NodeIdentifier(nodesType.getFromType()),
                                                       new NodeIdentifier(nodesType.getToType()));

                edgesAdded.add(ei);

                // Properties are recorded under the edge label once per node-type pair; repeats
                // only add names already in the set.
                addProperties(edgePropertiesAdded, edgeLabel.getLabel(), edgeLabel.getProperties());
            }
        }

        // Index types come from the metadata's node-wide property list, matching the name-only
        // keying used for the change check.
        for (TypedGraphProperty nodeProperty : metadata.getNodeProperties())
            nodePropertyIndexTypes.put(nodeProperty.getName(), nodeProperty.getIndexType());
    }

    private static void addProperties(Map<String, Set<String>> propertiesAddedMap, String id,
                                      Collection<GraphProperty> properties)
    {
        Set<String> propertiesAdded = getPropertiesAdded(propertiesAddedMap, id);

        properties.forEach(property -> propertiesAdded.add(property.getName()));
    }

    private static Set<String> getPropertiesAdded(Map<String, Set<String>> propertiesAddedMap, String id)
    {
        return propertiesAddedMap.computeIfAbsent(id, k -> new HashSet<>());
    }

    /**
     * Builds the edge identifier from the node names looked up by the edge's source and target
     * keys, swapping them when sourceTargetReversed is set. A key missing from the node map causes
     * a NullPointerException.
     */
    static EdgeIdentifier newEdgeIdentifier(WriteToGraphSettings graphSettings, Edge edge)
    {
        if (edge.sourceTargetReversed)
            return new EdgeIdentifier(edge.label, new NodeIdentifier(graphSettings.getNodes().get(edge.target).name),
                                      new NodeIdentifier(graphSettings.getNodes().get(edge.source).name));

        return new EdgeIdentifier(edge.label, new NodeIdentifier(graphSettings.getNodes().get(edge.source).name),
                                  new NodeIdentifier(graphSettings.getNodes().get(edge.target).name));
    }
}
