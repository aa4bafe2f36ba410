/*
 * One node type: its name, a long instance count, and properties and extra data held by the
 * PropertiesElementImpl base. The copy constructor copies each property and the extra-data map,
 * asNodeType builds the public NodeType view from the same fields, and custom serialization writes
 * a version double, the type and the count.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.NodeType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class NodeTypeImpl extends PropertiesElementImpl {
	private static final long serialVersionUID = 7460540001609360146L;

	private static final double OBJECT_VERSION = 1.0;

	private String type;

	private long count;   // We should try to keep the count as 'long' as long as possible!

	@SuppressWarnings("UnnecessaryThis")
	public NodeTypeImpl(String type) {
		this.type = type;
	}

	@SuppressWarnings("UnnecessaryThis")
	public NodeTypeImpl(String type, long count, Map<String, GraphPropertyImpl> properties, Map<String, Object> extraData) {
		super(properties, extraData);
		this.type = type;
		this.count = count;
	}

	@SuppressWarnings("UnnecessaryThis")
	public NodeTypeImpl(NodeTypeImpl nodeType) {
		type = nodeType.type;
		count = nodeType.count;

		// Each property is wrapped in a new GraphPropertyImpl, so changes to the copy's property
		// objects do not reach the original's.
		for (Map.Entry<String, GraphPropertyImpl> entry : nodeType.getProperties().entrySet()) {
			getProperties().put(entry.getKey(), new GraphPropertyImpl(entry.getValue()));
		}

		// Extra data is copied only when present; the new HashMap holds the same value objects as
		// the original.
		if (nodeType.getExtraData() != null) {
			setExtraData(new HashMap<>(nodeType.getExtraData()));
		}
	}

	// COUNT probably should NOT be included...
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
		NodeTypeImpl other = (NodeTypeImpl) o;
		// Requires base-class equality plus matching count and type, so "Person" with count 5 and
		// "Person" with count 6 are unequal.
		return count == other.count && (type == null ? other.type == null : type.equals(other.type));
	}

	public NodeType asNodeType() {
		return new NodeType(count, type, getPropertiesList(), getExtraData());
	}
	
	/**
	 * Takes the base values and count from the other node type but keeps this object's type name.
	 */
	void setValues(NodeTypeImpl newNodeType) {
		super.setValues(newNodeType);
		this.count = newNodeType.count;
	}
	
	/**
	 * Restores only type and count after checking for version 1.0.
	 */
	private void readObject(ObjectInputStream objectInputStream) throws IOException {
		final double objectVersion = objectInputStream.readDouble();
		if (objectVersion != OBJECT_VERSION) {
			throw new IllegalArgumentException("Unsupported NodeTypeImpl version (expected " + OBJECT_VERSION + "): " + objectVersion);
		}
		this.type = objectInputStream.readUTF();
		this.count = objectInputStream.readLong();
	}

	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.writeDouble(OBJECT_VERSION);
		objectOutputStream.writeUTF(this.type);
		objectOutputStream.writeLong(this.count);
	}

	@Override
	public String toString() {
		// Produces e.g. "Person:42"; the leading empty string makes a null type print as "null".
		return "" + type + ':' + count;
	}

	@Override
	public String getType() {
		return type;
	}

    public void setType(String type) {
        this.type = type;
    }

    public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
