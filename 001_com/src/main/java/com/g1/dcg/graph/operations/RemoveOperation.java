/*
 * Wraps a graph element identifier as a request to remove that element; beyond the inherited
 * identifier it adds only a JAXB root mapping and a short text form.
 */
package com.g1.dcg.graph.operations;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "RemoveOperation")
public class RemoveOperation extends GraphOperation {

    /**
     * Leaves the identifier null; JAXB uses this constructor before filling fields when
     * unmarshalling.
     */
    public RemoveOperation() {
        //no-op
    }

    public RemoveOperation(GraphElementIdentifier graphElementIdentifier) {
        super(graphElementIdentifier);
    }

    @Override
    public String toString() {
        return "Remove(" + graphElementIdentifier + ")";
    }
}
