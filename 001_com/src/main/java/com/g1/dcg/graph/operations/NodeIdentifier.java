package com.g1.dcg.graph.operations;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * Names a node (or, in metadata operations, a node type) by its id, with the properties and
 * extra data that travel with it. Two identifiers of the same class and id are equal, so an
 * identifier received in a request finds the one that was made for the same node.
 */
@XmlType(name = "NodeIdentifier")
public class NodeIdentifier extends GraphElementIdentifier {

    private static final long serialVersionUID = 1L;

    /**
     * Needed by JAXB to create the object before filling its fields.
     */
    public NodeIdentifier() {
        // no-op
    }

    public NodeIdentifier(final String id) {
        super(id);
    }

    public NodeIdentifier(final String id, final Map<String, Object> extraData) {
        super(id, extraData);
    }

    @Override
    public int hashCode() {
        // Only the id counts; a null id hashes to 0 and equals another null id.
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((NodeIdentifier) o).id);
    }

    @Override
    public String toString() {
        // String.valueOf, so a null id prints as "null" instead of throwing.
        return String.valueOf(id);
    }
}
