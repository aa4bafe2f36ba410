/*
 * Wraps a graph element identifier as a request to modify that element; beyond the inherited
 * identifier it adds only a JAXB root mapping and a short text form.
 */
package com.g1.dcg.graph.operations;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "ModifyOperation")
public class ModifyOperation extends GraphOperation {

    /**
     * Leaves the identifier null; JAXB uses this constructor before filling fields when
     * unmarshalling.
     */
    public ModifyOperation() {
        // no-op
    }

    public ModifyOperation(final GraphElementIdentifier graphElementIdentifier) {
        super(graphElementIdentifier);
    }

    @Override
    public String toString() {
        return "Modify(" + graphElementIdentifier + ")";
    }
}
