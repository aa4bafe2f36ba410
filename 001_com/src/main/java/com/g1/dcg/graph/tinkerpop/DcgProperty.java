package com.g1.dcg.graph.tinkerpop;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * Detached key and value of an edge property, read when the property was asked for. A null value
 * counts as not present.
 */
class DcgProperty<V> implements Property<V> {

    private final String key;
    private final V value;

    DcgProperty(String key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public boolean isPresent() {
        return value != null;
    }

    @Override
    public Element element() {
        // A detached property has no owning element, so neither the element nor removal is
        // supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // StringFactory gives the usual TinkerPop text for the key and value.
        return StringFactory.propertyString(this);
    }
}
