package com.g1.dcg.graph.operations;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * Names a relationship (or, in metadata operations, a relationship type) by its id and its source
 * and target nodes, with the properties and extra data that travel with it. Identifiers of the
 * same class with the same id, source and target are equal.
 */
@XmlType(name = "EdgeIdentifier")
public class EdgeIdentifier extends GraphElementIdentifier {

    private static final long serialVersionUID = 1L;

    // Public fields, read and written directly by the callers and by JAXB.
    public NodeIdentifier source;

    public NodeIdentifier target;

    /**
     * Needed by JAXB to create the object before filling its fields.
     */
    public EdgeIdentifier() {
        // no-op
    }

    public EdgeIdentifier(final String id, final NodeIdentifier source, final NodeIdentifier target) {
        super(id);
        this.source = source;
        this.target = target;
    }

    public EdgeIdentifier(final String id, final NodeIdentifier source, final NodeIdentifier target,
                          final Map<String, Object> extraData) {
        super(id, extraData);
        this.source = source;
        this.target = target;
    }

    /**
     * Only id, source and target count; identifiers that differ only in properties or extra data
     * are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, source, target);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an
        // EdgeIdentifier and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EdgeIdentifier other = (EdgeIdentifier) o;
        return Objects.equals(id, other.id) && Objects.equals(source, other.source)
                && Objects.equals(target, other.target);
    }

    @Override
    public String toString() {
        // For example, source "a", id "r1" and target "b" give "a->r1->b"; a missing end prints as
        // null.
        return source + "->" + id + "->" + target;
    }
}
