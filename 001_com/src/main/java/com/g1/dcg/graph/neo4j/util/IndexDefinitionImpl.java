package com.g1.dcg.graph.neo4j.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.schema.IndexDefinition;

/**
 * A copy of a schema index, taken so that it can be recreated after the index itself has been
 * dropped, together with its index provider and the reindex flags of {@link Recreateable}. Two
 * copies are equal when they are on the same label and the same property keys.
 */
public class IndexDefinitionImpl extends Recreateable implements IndexDefinition {

    private final IndexDefinition indexDefinition;
    private final Label label;
    private final List<String> propertyKeys;
    private final boolean constraintIndex;
    private String providerName;
    private String providerVersion;

    public IndexDefinitionImpl(IndexDefinition indexDefinition) {
        this.indexDefinition = indexDefinition;
        // Read once, so equals, hashCode and the recreation still work after the wrapped index is
        // dropped.
        this.label = indexDefinition.getLabel();
        this.constraintIndex = indexDefinition.isConstraintIndex();
        List<String> keys = new ArrayList<>();
        indexDefinition.getPropertyKeys().forEach(keys::add);
        this.propertyKeys = Collections.unmodifiableList(keys);
    }

    @Override
    public Label getLabel() {
        return label;
    }

    @Override
    public Iterable<String> getPropertyKeys() {
        return propertyKeys;
    }

    /**
     * The same read-only list as getPropertyKeys, typed as a List for index access.
     */
    public List<String> getPropertyKeysAsList() {
        return propertyKeys;
    }

    /**
     * The first property key, the only one of the single-property indexes that are recreated; null
     * if there is none.
     */
    public String getPropertyKey() {
        return propertyKeys.isEmpty() ? null : propertyKeys.get(0);
    }

    /**
     * Drops the index this copy was taken from.
     */
    @Override
    public void drop() {
        indexDefinition.drop();
    }

    @Override
    public boolean isConstraintIndex() {
        return constraintIndex;
    }

    /**
     * Null until set; toString then prints it as null.
     */
    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderVersion() {
        return providerVersion;
    }

    public void setProviderVersion(String providerVersion) {
        this.providerVersion = providerVersion;
    }

    /**
     * Compared by name, so copies match whatever Label implementation each was read with.
     */
    private String getLabelName() {
        return label == null ? null : label.name();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexDefinitionImpl)) {
            return false;
        }
        IndexDefinitionImpl other = (IndexDefinitionImpl) o;
        // Provider, constraint flag and reindex flags are left out, so an index and the index
        // backing a uniqueness constraint on the same label and keys compare equal. Key order
        // counts: [a, b] differs from [b, a].
        return Objects.equals(getLabelName(), other.getLabelName()) && propertyKeys.equals(other.propertyKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLabelName(), propertyKeys);
    }

    @Override
    public String toString() {
        return "IndexDefinitionImpl{ON " + getLabelName() + " " + propertyKeys
                + ", provider=" + providerName + "-" + providerVersion
                + ", shouldRecreate=" + shouldRecreate() + ", dropped=" + dropped + ", created=" + created + "}";
    }
}
