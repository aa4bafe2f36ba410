package com.g1.dcg.graph.neo4j.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.schema.ConstraintDefinition;
import org.neo4j.graphdb.schema.ConstraintType;

/**
 * A copy of a schema constraint, taken so that it can be recreated after the constraint itself has
 * been dropped, together with the index provider that backs it and the reindex flags of
 * {@link Recreateable}. Two copies are equal when they are on the same label or relationship type
 * and the same property keys.
 */
public class ConstraintDefinitionImpl extends Recreateable implements ConstraintDefinition {

    private final ConstraintDefinition constraintDefinition;
    private final Label label;
    private final RelationshipType relationshipType;
    private final List<String> propertyKeys;
    private final ConstraintType constraintType;
    private String providerName;
    private String providerVersion;

    public ConstraintDefinitionImpl(ConstraintDefinition constraintDefinition) {
        this.constraintDefinition = constraintDefinition;
        this.constraintType = constraintDefinition.getConstraintType();
        // Exactly one of label and relationshipType is set, chosen by the constraint type, so the
        // other getter of the wrapped definition is never called.
        if (constraintType == ConstraintType.RELATIONSHIP_PROPERTY_EXISTENCE) {
            this.label = null;
            this.relationshipType = constraintDefinition.getRelationshipType();
        } else {
            this.label = constraintDefinition.getLabel();
            this.relationshipType = null;
        }
        // Copied into a read-only list, so equals, hashCode and the recreation still have the keys
        // after the wrapped constraint is dropped.
        List<String> keys = new ArrayList<>();
        constraintDefinition.getPropertyKeys().forEach(keys::add);
        this.propertyKeys = Collections.unmodifiableList(keys);
    }

    /**
     * The label of a node constraint; null for a relationship constraint.
     */
    @Override
    public Label getLabel() {
        return label;
    }

    /**
     * The type of a relationship constraint; null for a node constraint.
     */
    @Override
    public RelationshipType getRelationshipType() {
        return relationshipType;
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
     * The first property key, the only one of the single-property constraints that are recreated;
     * null if there is none.
     */
    public String getPropertyKey() {
        return propertyKeys.isEmpty() ? null : propertyKeys.get(0);
    }

    /**
     * Drops the constraint this copy was taken from.
     */
    @Override
    public void drop() {
        constraintDefinition.drop();
    }

    @Override
    public ConstraintType getConstraintType() {
        return constraintType;
    }

    @Override
    public boolean isConstraintType(ConstraintType type) {
        return constraintType == type;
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
     * Compared by name, so copies match whatever Label or RelationshipType implementation each was
     * read with.
     */
    private String getTokenName() {
        return label != null ? label.name() : relationshipType != null ? relationshipType.name() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConstraintDefinitionImpl)) {
            return false;
        }
        ConstraintDefinitionImpl other = (ConstraintDefinitionImpl) o;
        // Provider and reindex flags are left out, so a copy read before recreation equals one
        // read after it. The type counts, so a node key and a uniqueness constraint on the same
        // label and keys differ. Key order counts: [a, b] and [b, a] are not equal.
        return constraintType == other.constraintType
                && Objects.equals(getTokenName(), other.getTokenName())
                && propertyKeys.equals(other.propertyKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(constraintType, getTokenName(), propertyKeys);
    }

    @Override
    public String toString() {
        return "ConstraintDefinitionImpl{" + constraintType + " ON " + getTokenName() + " " + propertyKeys
                + ", provider=" + providerName + "-" + providerVersion
                + ", shouldRecreate=" + shouldRecreate() + ", dropped=" + dropped + ", created=" + created + "}";
    }
}
