/*
 * Property that pairs a name with a string value, comparing equal only on that name and value.
 * Custom serialization writes a version double, then the name, then the value, and reading checks
 * the version and restores the two strings in that order.
 */
package com.g1.dcg.graph.metadata.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GraphVirtualPropertyImpl extends GraphPropertyImpl {
	private static final long serialVersionUID = 6153216461029363647L;

	private static final double OBJECT_VERSION = 1.0;

	public String value;

	@SuppressWarnings("UnnecessaryThis")
	private GraphVirtualPropertyImpl(String name) {
		super(name);
	}

	@SuppressWarnings("UnnecessaryThis")
	public GraphVirtualPropertyImpl(String name, String value) {
		this(name);
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GraphVirtualPropertyImpl other = (GraphVirtualPropertyImpl) o;
		// Equality compares just the name and value fields, without consulting the superclass
		// equals.
		return (value == null ? other.value == null : value.equals(other.value)) && (getName() == null ? other.getName() == null : getName().equals(other.getName()));
	}

	@Override
	public String toString() {
		return getName() + ':' + value;
	}

	private void readObject(ObjectInputStream objectInputStream) throws IOException {
		final double objectVersion = objectInputStream.readDouble();
		// Any stream written with a version other than 1.0 is rejected before the name and value
		// are read.
		if (objectVersion != OBJECT_VERSION) {
			throw new IllegalArgumentException("Unsupported GraphPropertyImpl version (expected " + OBJECT_VERSION + "): " + objectVersion);
		}
		setName(objectInputStream.readUTF());
		this.value = objectInputStream.readUTF();
	}

	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.writeDouble(OBJECT_VERSION);
		objectOutputStream.writeUTF(getName());
		objectOutputStream.writeUTF(this.value);
	}
}
