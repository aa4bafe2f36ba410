/*
 * Read access to one graph's schema: its name, an edge existence check, and conversion to full
 * metadata.
 */
package com.g1.dcg.graph.metadata;

import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;

public interface  Schema {
	String getGraphName();
	public boolean containsEdge(String edgeType, String fromEntityType, String toEntityType);
	
	public GraphMetadataImpl asGraphMetadataImpl();
}
