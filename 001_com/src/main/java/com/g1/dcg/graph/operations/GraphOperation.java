/*
 * Base for graph change requests, each holding the identifier of the element it targets.
 * XmlSeeAlso lists the subclasses so JAXB can bind them.
 */
package com.g1.dcg.graph.operations;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GraphOperation")
@XmlSeeAlso({AddOperation.class, PropertyOperations.class, ModifyOperation.class, RemoveOperation.class})
public class GraphOperation implements Serializable {

    public GraphElementIdentifier graphElementIdentifier;

    public GraphOperation() {
        // no-op
    }

    // Package-private, so only subclasses or classes in this package can supply the identifier
    // this way.
    GraphOperation(final GraphElementIdentifier graphElementIdentifier) {
        this.graphElementIdentifier = graphElementIdentifier;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses that do not override this method still show
        // their own type.
        return getClass().getName() + "(" + graphElementIdentifier + ")";
    }
}
