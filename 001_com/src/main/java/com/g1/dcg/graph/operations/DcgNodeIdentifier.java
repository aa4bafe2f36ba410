/*
 * Turns node identifiers into DCG node identifiers and DcgNode objects. Each constructor copies
 * the properties into a new map, so later changes to the source map do not reach this object.
 * Equality and hashing look only at the id.
 */
package com.g1.dcg.graph.operations;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.NodeInterface;

import java.util.HashMap;
import java.util.Map;

public class DcgNodeIdentifier extends NodeIdentifier implements DcgElementIdentifier {

    /**
     * A null properties map gives an empty one, so properties is never null for objects built
     * here.
     */
    public DcgNodeIdentifier(final String stpId, final Map<String, Object> properties) {
        this.id = stpId;
        this.properties = new HashMap<String, Object>();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * Used only by newDcgNodeIdentifier, to copy a plain NodeIdentifier's id and properties.
     */
    private DcgNodeIdentifier(final NodeIdentifier nodeIdentifier) {
        this.id = nodeIdentifier.id;
        this.properties = new HashMap<String, Object>();
        if (nodeIdentifier.properties != null) {
            this.properties.putAll(nodeIdentifier.properties);
        }
    }

    public DcgNodeIdentifier(final NodeInterface node) {
        this(node.getStpId(), node.attributes());
    }

    @Override
    public DcgNode asDcgPropertyContainer() {
        return asDcgNode();
    }

    /**
     * Builds a new DcgNode on each call, holding this id and every stored property.
     */
    public DcgNode asDcgNode() {
        final DcgNode dcgNode = DcgNode.newNode(this.id);
        dcgNode.putAll(this.properties);
        return dcgNode;
    }

    /**
     * A DcgNodeIdentifier comes back as the same instance, uncopied. Other NodeIdentifiers are
     * copied, and any other type throws.
     */
    public static DcgNodeIdentifier newDcgNodeIdentifier(final GraphElementIdentifier elementIdentifier) {
        if (elementIdentifier instanceof DcgNodeIdentifier) {
            return (DcgNodeIdentifier) elementIdentifier;
        }
        if (elementIdentifier instanceof NodeIdentifier) {
            final NodeIdentifier nodeContainer = (NodeIdentifier) elementIdentifier;
            return new DcgNodeIdentifier(nodeContainer);
        }
        throw new IllegalArgumentException("Unsupported argument type: " + elementIdentifier.getClass().getName());
    }

    /**
     * Matches equals: both use only the id, so two identifiers with the same id but different
     * properties count as equal and hash alike.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a DcgNodeIdentifier, even
        // when the ids match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DcgNodeIdentifier other = (DcgNodeIdentifier) o;
        return this.id.equals(other.id);
    }
}
