/*
 * Implements TinkerPop's graph-variables contract while storing nothing. keys() returns a fresh
 * empty set, get always returns an empty Optional, and set and remove do nothing, so a value
 * written here can never be read back. The nested DcgVariableFeatures class reports every value
 * type as unsupported, which matches that behaviour for callers that check features before
 * writing.
 */
package com.g1.dcg.graph;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class DcgGraphVariables implements org.apache.tinkerpop.gremlin.structure.Graph.Variables {

    private final Graph graph;

    protected DcgGraphVariables(final Graph graph) {
        this.graph = graph;
    }

    @Override
    public Set<String> keys() {
        // A new set on each call, so changes a caller makes to it affect nothing else.
        final Set<String> keys = new HashSet<>();
        return keys;
    }

    @Override
    public <R> Optional<R> get(final String key) {
        // Always empty, whatever the key and whatever was passed to set earlier.
        return Optional.empty();
    }

    @Override
    public void set(final String key, final Object value) {
    }

    @Override
    public void remove(final String key) {
    }

    @Override
    public String toString() {
        // Uses TinkerPop's standard string format for graph variables.
        return StringFactory.graphVariablesString(this);
    }

    /**
     * Every supports method returns false, so TinkerPop callers that consult these features treat
     * no value type as storable in graph variables.
     */
    public static class DcgVariableFeatures
            implements org.apache.tinkerpop.gremlin.structure.Graph.Features.VariableFeatures {

        @Override
        public boolean supportsBooleanValues() {
            return false;
        }

        @Override
        public boolean supportsDoubleValues() {
            return false;
        }

        @Override
        public boolean supportsFloatValues() {
            return false;
        }

        @Override
        public boolean supportsIntegerValues() {
            return false;
        }

        @Override
        public boolean supportsLongValues() {
            return false;
        }

        @Override
        public boolean supportsMapValues() {
            return false;
        }

        @Override
        public boolean supportsMixedListValues() {
            return false;
        }

        @Override
        public boolean supportsByteValues() {
            return false;
        }

        @Override
        public boolean supportsBooleanArrayValues() {
            return false;
        }

        @Override
        public boolean supportsByteArrayValues() {
            return false;
        }

        @Override
        public boolean supportsDoubleArrayValues() {
            return false;
        }

        @Override
        public boolean supportsFloatArrayValues() {
            return false;
        }

        @Override
        public boolean supportsIntegerArrayValues() {
            return false;
        }

        @Override
        public boolean supportsLongArrayValues() {
            return false;
        }

        @Override
        public boolean supportsStringArrayValues() {
            return false;
        }

        @Override
        public boolean supportsSerializableValues() {
            return false;
        }

        @Override
        public boolean supportsStringValues() {
            return false;
        }

        @Override
        public boolean supportsUniformListValues() {
            return false;
        }

    }
}
