/*
 * Persistable cache form of a node type: its name and count, plus the properties and extra data
 * held by CachedPropertiesElement. It is built from a NodeTypeImpl, copied from another instance
 * or made empty, and asNodeTypeImpl converts it back.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.util.Map;

@NodeEntity
public class CachedNodeType extends CachedPropertiesElement {
	public String type;
	public long count;

	public CachedNodeType() {
	}

	CachedNodeType(String type, long count, Map<String, Object> extraData) {
		super(extraData);
		this.type = type;
		this.count = count;
	}

	public CachedNodeType(NodeTypeImpl nodeType) {
		super(nodeType.getProperties(), nodeType.getExtraData());
		this.type = nodeType.getType();
		this.count = nodeType.getCount();
	}

	public CachedNodeType(CachedNodeType cachedNodeType) {
		super(cachedNodeType);
		this.type = cachedNodeType.type;
		this.count = cachedNodeType.count;
	}

	/**
	 * The superclass supplies new maps for the properties and extra data, so the returned
	 * NodeTypeImpl does not share them with this cache entry.
	 */
	public NodeTypeImpl asNodeTypeImpl() {
		return new NodeTypeImpl(type, count, getGraphProperties(), getExtraData());
	}

	@Override
	public String toString() {
		return String.valueOf(type) + ":" + count;
	}
}
