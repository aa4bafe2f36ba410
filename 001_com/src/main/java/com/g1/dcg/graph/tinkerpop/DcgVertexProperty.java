/*
 * A lazy, read-only VertexProperty whose key is fixed at construction and whose value is computed
 * by the supplied function on first access and then cached. A null value means the property is
 * absent. Element, meta-property and remove operations throw UnsupportedOperationException.
 */
package com.g1.dcg.graph.tinkerpop;

import java.util.Iterator;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

class DcgVertexProperty<V> implements VertexProperty<V> {

    private final Vertex vertex;
    private final String key;
    private final Function<String, V> valueFunction;
    /**
     * Separates "not yet computed" from "computed as null", so a null result is not recomputed on
     * every call.
     */
    private boolean supplied = false;
    private V value = null;

    DcgVertexProperty(Vertex vertex, String key, Function<String, V> valueFunction) {
        this.vertex = vertex;
        this.key = key;
        this.valueFunction = valueFunction;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public V value() {
        supply();
        return value;
    }

    @Override
    public boolean isPresent() {
        supply();
        return value != null;
    }

    /**
     * The function runs at most once per instance; later calls reuse value even when it is null.
     */
    private void supply() {
        if (!supplied) {
            value = valueFunction.apply(key);
            supplied = true;
        }
    }

    @Override
    public Vertex element() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Sums the hash codes of key, value and owning vertex id in int arithmetic, which may wrap,
     * before widening to long. It requires a present value, since value.hashCode() is called.
     */
    @Override
    public Object id() {
        supply();
        return (long)(key.hashCode() + value.hashCode() + vertex.id().hashCode());
    }

    @Override
    public <T> Property<T> property(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Property<T> property(String key, T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <U> Iterator<Property<U>> properties(String... propertyKeys) {
        throw new UnsupportedOperationException();
    }
}
