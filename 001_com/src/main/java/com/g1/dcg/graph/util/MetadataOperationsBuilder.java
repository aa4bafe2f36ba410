/*
 * Works out which metadata a batch of graph operations would add beyond what a GraphMetadataImpl
 * already describes, and returns it as new graph operations. getMetadataOperations walks the batch
 * once. It sends node and edge additions and property-change batches to helpers that fill four
 * keyed maps, then flattens those maps into one list. Keys make each node type, and each property
 * key per type or label, appear once. The maps are fields and are never cleared, so a builder
 * reused for a second call also returns what earlier calls collected.
 */
package com.g1.dcg.graph.util;

import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphTypes;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.PropertiesElementImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgElementIdentifier;
import com.g1.dcg.graph.operations.DcgPropertyOperations;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphElementIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperation;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetadataOperationsBuilder {
    private final Map<String, AddOperation> entityOperations = new HashMap<String, AddOperation>();
    /**
     * Edge additions keyed by an identifier built from the label, the from-type and the to-type.
     */
    private final Map<EdgeIdentifier, AddOperation> relationshipOperations = new HashMap<EdgeIdentifier, AddOperation>();
    //Map<entity, Map<propertyKey, propertyOperation>>
    private final Map<String, Map<String, PropertyOperation>> entityPropertyOperations = new HashMap<String, Map<String, PropertyOperation>>();
    //Map<relationship, Map<propertyKey, propertyOperation>>
    private final Map<String, Map<String, PropertyOperation>> relationshipPropertyOperations = new HashMap<String, Map<String, PropertyOperation>>();

    @SuppressWarnings("unchecked")
    public Collection<GraphOperation> getMetadataOperations(GraphMetadataImpl graphMetadata, Collection<? extends GraphOperation> graphOperationCollection){
        // Operations that are neither AddOperation nor PropertyOperations are skipped. An accepted
        // one whose container is neither a node nor an edge throws IllegalArgumentException, and
        // the maps keep whatever was gathered before it.
        for (GraphOperation graphOperation : graphOperationCollection) {
            DcgElementIdentifier dcgElementIdentifier = DcgPropertyOperations.toDcgIdentifier(graphOperation.graphElementIdentifier);
            DcgPropertyContainer dcgContainer = dcgElementIdentifier.asDcgPropertyContainer();
            if (graphOperation instanceof AddOperation) {
                //Handle entity metadata
                if (dcgContainer instanceof NodeInterface) {
                    NodeInterface nodeInterface = (NodeInterface)dcgContainer;

                    String type = nodeInterface.getType();
                    // This is null when the metadata has no such type. The null is also handed on
                    // below, so that every attribute counts as new.
                    NodeTypeImpl nodeType = (NodeTypeImpl) graphMetadata.getNodeTypes().get(type);
                    //If node type is not found, add it as an operation
                    if(nodeType == null){
                        // The put is keyed by type, so a batch adding many nodes of one new type
                        // yields a single AddOperation.
                        entityOperations.put(type, new AddOperation(new NodeIdentifier(type)));
                    }

                    //Add container property metadata to list of metadata operations
                    @SuppressWarnings("rawtypes")
                    Map<String, Object> properties = dcgContainer.attributes();
                    // A node without attributes creates no property map for its type.
                    if(!properties.isEmpty()){
                        Map<String, PropertyOperation> propertyOperationMap = getPropertyOperationMap(entityPropertyOperations, type);
                        addContainerProperties(propertyOperationMap, nodeType, properties);
                    }
                }
                //Handle relationship metadata
                else if(dcgContainer instanceof EdgeInterface){
                    EdgeInterface edgeInterface = (EdgeInterface)dcgContainer;

                    String label = edgeInterface.getLabel();
                    String fromType = edgeInterface.getSubject().getType();
                    String toType = edgeInterface.getObject().getType();

                    //If relationship label is not found, add it as an operation
                    boolean containsEdge = false;
                    // An edge counts as known only when the label exists, the label has an entry
                    // for the subject type, and that entry counts the object type. For example, a
                    // label known only from Person to Person makes a Person to Company edge new.
                    EdgeLabelImpl edgeLabel = (EdgeLabelImpl) graphMetadata.getEdgeLabels().get(label);
                    if (edgeLabel != null) {
                        ToNodesImpl toNodes = (ToNodesImpl) edgeLabel.getToNodesMap().get(fromType);
                        if (toNodes != null) {
                            containsEdge = toNodes.getCountMap().containsKey(toType);
                        }
                    }
                    EdgeIdentifier edgeIdentifier = new EdgeIdentifier(label, new NodeIdentifier(fromType), new NodeIdentifier(toType));
                    if (!containsEdge) {
                        relationshipOperations.put(edgeIdentifier, new AddOperation(edgeIdentifier));
                    }

                    //Add metadata for container properties
                    @SuppressWarnings("rawtypes")
                    Map<String, Object> properties = dcgContainer.attributes();
                    if(!properties.isEmpty()){
                        Map<String, PropertyOperation> propertyOperationMap = getPropertyOperationMap(relationshipPropertyOperations, label);
                        // Edge property metadata is looked up by label alone, not by endpoint
                        // types. edgeLabel may be null here, in which case every attribute is new.
                        addContainerProperties(propertyOperationMap, edgeLabel, properties);
                    }
                }
                else{
                    throw new IllegalArgumentException("Invalid container type: "+dcgContainer.getClass().getName());
                }
            }
            else if (graphOperation instanceof PropertyOperations) {
                if (dcgContainer instanceof NodeInterface) {
                    String type = ((NodeInterface) dcgContainer).getType();
                    // The map for the type is created here even if no change qualifies. That later
                    // yields an empty PropertyOperations, which AddPropertyOperations drops.
                    Map<String, PropertyOperation> propertyOperationMap = getPropertyOperationMap(entityPropertyOperations, type);
                    addPropertyMetadataOperations(propertyOperationMap, (PropertiesElementImpl) graphMetadata.getNodeTypes().get(type),(PropertyOperations)graphOperation);
                } else if (dcgContainer instanceof EdgeInterface) {
                    String label = ((EdgeInterface) dcgContainer).getLabel();
                    Map<String, PropertyOperation> propertyOperationMap = getPropertyOperationMap(relationshipPropertyOperations, label);
                    addPropertyMetadataOperations(propertyOperationMap, (PropertiesElementImpl) graphMetadata.getEdgeLabels().get(label),(PropertyOperations)graphOperation);
                } else {
                    throw new IllegalArgumentException("Invalid container type: "+dcgContainer.getClass());
                }

            }
        }

        //Add metadata operations to appropriate collection
        ArrayList<GraphOperation> metadataOperations = new ArrayList<GraphOperation>();
        for(AddOperation addOperation : entityOperations.values()){
            metadataOperations.add(addOperation);
        }
        for(AddOperation addOperation : relationshipOperations.values()){
            metadataOperations.add(addOperation);
        }
        for(Map.Entry<String, Map<String, PropertyOperation>> entry : entityPropertyOperations.entrySet()){
            AddPropertyOperations(metadataOperations, new NodeIdentifier(entry.getKey()), entry.getValue());
        }
        for(Map.Entry<String, Map<String, PropertyOperation>> entry : relationshipPropertyOperations.entrySet()){
            // Edge property metadata is keyed by label only, so the identifier carries no endpoint
            // types.
            AddPropertyOperations(metadataOperations, new EdgeIdentifier(entry.getKey(), null, null), entry.getValue());
        }

        return metadataOperations;
    }

    /**
     * Wraps one type's or label's collected property additions in a single PropertyOperations for
     * that element and appends it, unless it ended up holding none.
     */
    @SuppressWarnings("unchecked")
    private void AddPropertyOperations(ArrayList<GraphOperation> metadataOperations, GraphElementIdentifier graphElementIdentifier, Map<String, PropertyOperation> propertyOperationMap) {
        PropertyOperations propertyOperations = new PropertyOperations(graphElementIdentifier);
        for (PropertyOperation propertyOperation : propertyOperationMap.values())
        {
            propertyOperations.addPropertyOperation(propertyOperation);
        }

        if(!propertyOperations.propertyOperationCollection.isEmpty()){
            metadataOperations.add(propertyOperations);
        }
    }

    /**
     * Fetches the property map for an id, creating and storing an empty one on first use so that
     * later calls add to the same map.
     */
    private Map<String, PropertyOperation> getPropertyOperationMap(Map<String, Map<String, PropertyOperation>> propertyOperations, String id){
        Map<String, PropertyOperation> propertyOperationMap = propertyOperations.get(id);
        if(propertyOperationMap==null){
            propertyOperations.put(id, propertyOperationMap = new HashMap<String, PropertyOperation>());
        }
        return propertyOperationMap;
    }

    private void addContainerProperties(Map<String, PropertyOperation> propertyOperationMap, PropertiesElementImpl propertiesElement, Map<String, Object> properties) {
        // Null metadata, whether there is no element or no property map, means no key is known, so
        // every attribute is added.
        Map<String, GraphPropertyImpl> propertiesMetadata = propertiesElement == null || propertiesElement.getProperties() == null ? null : propertiesElement.getProperties();

        for(Map.Entry<String, Object> entry : properties.entrySet()){
            String key = entry.getKey();
            //Skip properties already known in the metadata; add all others to the operation map
            if((propertiesMetadata != null && propertiesMetadata.containsKey(key))){
                continue;
            }
            // The property type is inferred from the attribute's runtime value. A later attribute
            // with the same key replaces this entry.
            propertyOperationMap.put(key, PropertyOperation.newAddOperation(key, GraphTypes.getObjectType(entry.getValue()),null));
        }
    }

    private void addPropertyMetadataOperations(Map<String, PropertyOperation> propertyOperationMap, PropertiesElementImpl propertiesElement, PropertyOperations operations) {
        // A missing element means no properties are known.
        Map<String, GraphPropertyImpl> properties = propertiesElement == null ? Collections.<String, GraphPropertyImpl>emptyMap() : propertiesElement.getProperties();

        for (PropertyOperation operation : operations.propertyOperationCollection) {
            //An added property with a value that is not in the metadata yet goes to the operation map
            String operationType = operation.operationType;
            // Only ADD changes with a non-null value count, since the type is inferred from that
            // value. For example, ADD age=30 on a type without age yields an add of age, while ADD
            // age=null or any other change type yields nothing.
            if(operationType.equals("ADD") &&  !properties.containsKey(operation.key) && operation.value != null) {
                propertyOperationMap.put(operation.key, PropertyOperation.newAddOperation(operation.key,GraphTypes.getObjectType(operation.value),null));
            }
        }
    }
}
