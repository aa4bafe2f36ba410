/*
 * Persistable cache of one graph's schema, identified by graph name. It holds timestamps, node and
 * edge totals, node and edge property descriptions, node types and edge labels. The
 * GraphMetadataImpl constructor copies every part into cached forms and picks the virtual cached
 * class for virtual node types and edge labels. asGraphMetadataImpl rebuilds a GraphMetadataImpl
 * from these parts, while containsEdge answers edge lookups straight from the cached edge labels
 * without any conversion.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@NodeEntity(name = "CachedSchema")
public class CachedSchema implements Serializable {
	/**
	 * The graph name serves as the persistence id of this entity.
	 */
	@Id
	public String graphName;
	@Property
	public long startTimestamp;
	/**
	 * When the schema is created from a graph name, this holds System.nanoTime at that moment.
	 * That value has no fixed origin, so it is only meaningful when compared with other readings
	 * in the same JVM.
	 */
	@Property
	public long startTimestampNanos;
    @Property
    public long nodeCount;
    @Property
    public long edgeCount;
    @Property
    public Map<String, CachedTypedGraphProperty> nodeProperties;
    @Property
    public Map<String, CachedTypedGraphProperty> edgeProperties;
    @Property
    public Map<String, CachedNodeType> nodeTypes;
    @Property
    public Map<String, CachedEdgeLabel> edgeLabels;
	
    public CachedSchema() {
    }

	/**
	 * Starts an empty schema with all four maps allocated and both timestamps taken now; the node
	 * and edge counts begin at zero.
	 */
	public CachedSchema(String graphName) {
		this.graphName = graphName;
		this.startTimestamp = new Date().getTime();
		this.startTimestampNanos = System.nanoTime();
		this.nodeProperties = new HashMap<String, CachedTypedGraphProperty>();
	    this.edgeProperties = new HashMap<String, CachedTypedGraphProperty>();
	    this.nodeTypes = new HashMap<String, CachedNodeType>();
	    this.edgeLabels = new HashMap<String, CachedEdgeLabel>();
	}
	
	/**
	 * The delegated constructor first allocates the maps and stamps the current time. The
	 * timestamps are then replaced with the metadata's own, so they survive the round trip.
	 */
	public CachedSchema(GraphMetadataImpl graphMetadata) {
		this(graphMetadata.getGraphName());
		this.startTimestamp = graphMetadata.getStartTimeStamp();
		this.startTimestampNanos = graphMetadata.getStartTimeStampNanos();
		this.nodeCount = graphMetadata.getNodeCount();
		this.edgeCount = graphMetadata.getEdgeCount();
		for (TypedGraphPropertyImpl typedGraphProperty : graphMetadata.getNodeProperties().values()) {
			this.nodeProperties.put(typedGraphProperty.getName(), new CachedTypedGraphProperty(typedGraphProperty));  
		}
		for (TypedGraphPropertyImpl typedGraphProperty : graphMetadata.getEdgeProperties().values()) {
			this.edgeProperties.put(typedGraphProperty.getName(), new CachedTypedGraphProperty(typedGraphProperty));  
		}
		for (NodeTypeImpl nodeType : graphMetadata.getNodeTypes().values()) {
			// The instanceof check must come first: a virtual node type is also a NodeTypeImpl,
			// and CachedNodeType would cache it without its virtual properties.
			if (nodeType instanceof VirtualNodeTypeImpl) {
				this.nodeTypes.put(nodeType.getType(), new CachedVirtualNodeType((VirtualNodeTypeImpl)nodeType));  
			} else {
				this.nodeTypes.put(nodeType.getType(), new CachedNodeType(nodeType));  
			}
		}
		for (EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
			if (edgeLabel instanceof VirtualEdgeLabelImpl) {
				this.edgeLabels.put(edgeLabel.getLabel(), new CachedVirtualEdgeLabel((VirtualEdgeLabelImpl)edgeLabel));  
			} else {
				this.edgeLabels.put(edgeLabel.getLabel(), new CachedEdgeLabel(edgeLabel));  
			}
		}
	}

	/**
	 * Each cached element converts itself, and the results are registered through the
	 * GraphMetadataImpl setters.
	 */
	public GraphMetadataImpl asGraphMetadataImpl() {
		GraphMetadataImpl graphMetadata = new GraphMetadataImpl(graphName);
		graphMetadata.setStartTimeStamp(startTimestamp);
		graphMetadata.setStartTimeStampNanos(startTimestampNanos);
    	graphMetadata.setNodeCount(nodeCount);
        graphMetadata.setEdgeCount(edgeCount);
        for (CachedTypedGraphProperty typedGraphProperty : nodeProperties.values()) {
        	graphMetadata.setNodeProperty(typedGraphProperty.asTypedGraphPropertyImpl());  
		}
        for (CachedTypedGraphProperty typedGraphProperty : edgeProperties.values()) {
        	graphMetadata.setEdgeProperty(typedGraphProperty.asTypedGraphPropertyImpl());  
		}
        for (CachedNodeType nodeType : nodeTypes.values()) {
        	graphMetadata.setNodeType(nodeType.asNodeTypeImpl());  
		}
        for (CachedEdgeLabel edgeLabel : edgeLabels.values()) {
        	graphMetadata.setEdgeLabel(edgeLabel.asEdgeLabelImpl());  
		}
		return graphMetadata;
	}

	/**
	 * Returns true only when the label exists, has the source node type, and lists the target. For
	 * example, with label knows holding Person->{Person=3}, containsEdge(knows, Person, Person) is
	 * true and containsEdge(knows, Person, City) is false. A recorded count of zero still counts
	 * as present.
	 */
	public boolean containsEdge(String label, String fromNode, String toNode) {
		CachedEdgeLabel cachedEdgeLabel = edgeLabels.get(label);
		if(cachedEdgeLabel != null) {
			CachedToNodes cachedToNodes = cachedEdgeLabel.toNodesMap.get(fromNode);
			if(cachedToNodes != null)
				return cachedToNodes.countMap.containsKey(toNode);
		}
		return false;
	}
}
