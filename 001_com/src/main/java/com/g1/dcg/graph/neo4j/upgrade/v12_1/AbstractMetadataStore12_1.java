/*
 * Helpers for metadata stores that read or fill a GraphMetadataImpl12_1. Each method looks up or
 * creates a node type, edge label or typed property in the metadata object passed in, and some
 * also set a count. The property helpers turn the IllegalArgumentException raised on a type clash
 * into a checked MetadataException. No state is kept here, so every call works only on its
 * graphMetadata argument.
 */
package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.util.ExceptionUtil;

abstract class AbstractMetadataStore12_1 implements MetadataStore12_1 {

	/**
	 * With createIfMissing false this is a plain map lookup and returns null for an unknown type.
	 * With true it returns an existing entry or creates a non-virtual one.
	 */
	protected NodeTypeImpl getNodeType(GraphMetadataImpl12_1 graphMetadata, String type, boolean createIfMissing) {
		return createIfMissing ? graphMetadata.getOrCreateNodeType(type)
				: graphMetadata.nodeTypes.get(type);
	}

	/**
	 * When createIfMissing is false, isVirtual is ignored. When true, a missing type is created
	 * virtual or plain as isVirtual says, and an existing plain type is replaced by a virtual copy
	 * if isVirtual is set.
	 */
	protected NodeTypeImpl getNodeType(GraphMetadataImpl12_1 graphMetadata, String type, boolean createIfMissing, boolean isVirtual) {
		return createIfMissing ? graphMetadata.getOrCreateNodeType(type, isVirtual)
				: graphMetadata.nodeTypes.get(type);
	}

	EdgeLabelImpl getEdgeLabel(GraphMetadataImpl12_1 graphMetadata, String label, boolean isVirtual) {
		return graphMetadata.getOrCreateEdgeLabel(label, isVirtual);
	}

	EdgeLabelImpl getEdgeLabel(GraphMetadataImpl12_1 graphMetadata, String label) {
		return graphMetadata.getOrCreateEdgeLabel(label);
	}

	/**
	 * A null valueType only keeps or fills in the recorded type. A non-null type that differs from
	 * the recorded one raises the mismatch that is rethrown here as MetadataException.
	 */
	TypedGraphPropertyImpl getNodeProperty(GraphMetadataImpl12_1 graphMetadata, String propertyName, String valueType) throws MetadataException {
        try {
            return graphMetadata.getOrCreateTypedNodePropertyByType(propertyName, valueType);
        } catch (IllegalArgumentException e) {
            throw new MetadataException(ExceptionUtil.getMessage(e), e);
        }
    }

	void setNodePropertyCount(GraphMetadataImpl12_1 graphMetadata, String property, long count) throws MetadataException {
		try {
			// Passing a null type sets the count without checking the property's recorded type. An
			// unknown property is first created untyped.
			graphMetadata.getOrCreateTypedNodePropertyByType(property, null).setCount(count);
		} catch (IllegalArgumentException e) {
			throw new MetadataException(ExceptionUtil.getMessage(e), e);
		}
	}

	TypedGraphPropertyImpl getEdgeProperty(GraphMetadataImpl12_1 graphMetadata, String property, String type) throws MetadataException {
		try {
			return graphMetadata.getOrCreateTypedEdgePropertyByType(property, type);
		} catch (IllegalArgumentException e) {
			throw new MetadataException(ExceptionUtil.getMessage(e), e);
		}
	}
	/**
	 * Creates the label as non-virtual if it is missing, then passes the endpoint types and count
	 * to that label.
	 */
	void setEdgeToNode(GraphMetadataImpl12_1 graphMetadata, String label, String fromNodeType, String toNodeType, long count) {
		graphMetadata.getOrCreateEdgeLabel(label).setToNode(fromNodeType, toNodeType, count);
	}

	void setEdgePropertyCount(GraphMetadataImpl12_1 graphMetadata, String property, long count) throws MetadataException {
		try {
			graphMetadata.getOrCreateTypedEdgePropertyByType(property, null).setCount(count);
		} catch (IllegalArgumentException e) {
			throw new MetadataException(ExceptionUtil.getMessage(e), e);
		}
	}
}
