package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;

import java.util.Map;

/**
 * Read view of the property schema used by the 12.1 upgrade code; maps are keyed by property name.
 */
interface GraphSchema12_1 {
    /** @return all the schema properties associated with nodes in the graph. */
	Map<String, TypedGraphPropertyImpl> getNodeProperties();
    /** @return all the schema properties associated with edges in the graph. */
	Map<String, TypedGraphPropertyImpl> getEdgeProperties();
}
