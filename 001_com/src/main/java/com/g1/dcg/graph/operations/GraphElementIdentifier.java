/*
 * Base identifier for a graph node or edge: an id, a property map and an optional extra-data map.
 * XmlSeeAlso lets JAXB bind the node and edge subclasses.
 */
package com.g1.dcg.graph.operations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GraphElementIdentifier")
@XmlSeeAlso({NodeIdentifier.class, EdgeIdentifier.class})
public abstract class GraphElementIdentifier implements Serializable {

    public String id;

    public Map<String, Object> properties;

    public Map<String, Object> extraData;

    // Leaves properties null, so addProperty fails with NullPointerException until a map is
    // assigned.
    public GraphElementIdentifier() {
        // no-op
    }

    GraphElementIdentifier(final String id) {
        this.id = id;
        this.properties = new HashMap<String, Object>();
    }

    // extraData is stored as given, not copied. With the other constructors it stays null.
    GraphElementIdentifier(final String id, final Map<String, Object> extraData) {
        this.id = id;
        this.properties = new HashMap<String, Object>();
        this.extraData = extraData;
    }

    public void addProperty(String id, Object value) {
        properties.put(id, value);
    }

}
